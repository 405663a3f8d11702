// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here serves.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {

    /**
     * Lacks the library's NOT_REQUIRED status, value 1, between UNKNOWN and REQUIRED.
     */
    interface ConsentStatus {
        int UNKNOWN = 0;
        int REQUIRED = 2;
        int OBTAINED = 3;
    }

    interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    int getConsentStatus();

    void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);
}
