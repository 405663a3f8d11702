// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here serves.
// Consent is required until the user has confirmed the stand-in form once; the answer is kept
// in this device's preferences.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

public class UserMessagingPlatform {

    private static final String PREFERENCES = "ump_consent";
    private static final String STATUS = "status";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getConsentInformation(final Context context) {
        return new ConsentInformation() {
            public int getConsentStatus() {
                return preferences(context).getInt(STATUS, ConsentStatus.UNKNOWN);
            }

            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                if (getConsentStatus() != ConsentStatus.OBTAINED)
                    preferences(context).edit().putInt(STATUS, ConsentStatus.REQUIRED).commit();
                onSuccess.onConsentInfoUpdateSuccess();
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        if (getConsentInformation(activity).getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
            showForm(activity, listener);
        else
            listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        showForm(activity, listener);
    }

    private static void showForm(final Activity activity, final ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Ad choices")
                .setMessage("Stand-in consent form: O.K. records your consent on this device.")
                .setCancelable(false)
                .setPositiveButton("O.K.", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        preferences(activity).edit().putInt(STATUS, ConsentInformation.ConsentStatus.OBTAINED).commit();
                        listener.onConsentFormDismissed(null);
                    }
                })
                .show();
    }
}
