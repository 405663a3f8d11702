/*
 * Builds the About menu as a plain list inside a dialog and sends each tap to the app object it
 * was given. The constructor picks which entries exist from browser availability, the
 * age-verification record and the ad-consent status. The click handler maps list positions back to
 * actions using the same visibility flag. Every choice dismisses the dialog after handing off to
 * the app.
 */
package com.qualedex.gameWithAds;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.qualedex.trigomania.R;
import com.google.android.ump.ConsentInformation;

/**
 * Menu entries by list position: 0 about, 1 age verification, 2 ad choices; while the age entry
 * is hidden, ad choices move up to 1. onItemClick depends on this order, so new entries must keep
 * it.
 */
public class AboutDialog extends Dialog implements AdapterView.OnItemClickListener {
    public ListView listView;
    ArrayAdapter<String> arrayAdapter;
    private AppWithAds callBack;
    private String[] settings;
    private boolean showAgeVerificationOption;

    public AboutDialog(Context context, AppWithAds callBack) {
        super(context);

        this.callBack = callBack;
        setTitle(this.callBack.getRString(R.string.about));

        // Without a browser only the About entry is listed, whatever the age or consent state.
        boolean browserAvailable = callBack.getBrowserAvailable();
        showAgeVerificationOption = browserAvailable;
        boolean showAdChoicesOption = browserAvailable;
        if (showAgeVerificationOption) {
            // The age entry is hidden only when a still-valid confirmation says the user is not an
            // adult; an expired confirmation keeps the entry so the age can be asked again.
            if (callBack.ageVerification.confirmationIsValid() && !callBack.ageVerification.userIsAdult())
                showAgeVerificationOption = false;
        }
        if (showAdChoicesOption) {
            // Ad choices appear only when consent information exists and its status is REQUIRED or
            // OBTAINED; a null object or any other status hides the entry.
            if (callBack.consentInformation == null || !(callBack.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED || callBack.consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED))
                showAdChoicesOption = false;
        }

        if (!browserAvailable)
            settings = new String[]{callBack.getRString(R.string.about)};
        else if (!showAgeVerificationOption)
            settings = showAdChoicesOption ? new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.menuAdChoices)} : new String[]{callBack.getRString(R.string.about)};
        else if (!showAdChoicesOption)
            settings = new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.menuAgeVerification)};
        else
            settings = new String[]{callBack.getRString(R.string.about), callBack.getRString(R.string.menuAgeVerification), callBack.getRString(R.string.menuAdChoices)};

        // The list is built in code, sized to the full width and only as tall as its entries.
        listView = new ListView(context);
        arrayAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, settings);
        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(this);

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setContentView(listView, lp);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            callBack.innerShowAbout();
            dismiss();
        } else if (position == 1 && showAgeVerificationOption) {
            // Browser availability is checked again at tap time; if it is gone the user gets a
            // toast instead of the age dialog, and the menu closes either way.
            if (callBack.getBrowserAvailable())
                callBack.ageVerification.checkAge();
            else
                callBack.showToast(callBack.getRString(R.string.optionNotAvailable));
            dismiss();
        } else if (position >= 1) {
            // Reached for position 1 when the age entry is hidden and for position 2 otherwise;
            // both are the ad-choices entry.
            callBack.loadConsentForm(true);
            dismiss();
        }
    }

    /**
     * Dialog.cancel normally notifies a cancel listener before dismissing; here back presses or
     * outside taps only dismiss.
     */
    @Override
    public void cancel() {
        dismiss();
    }

}
