/*
 * Keeps whether the user said they are an adult and when they last answered, and treats that
 * answer as usable for one year. checkAge shows a dialog that cannot be cancelled, and its kid or
 * adult choice stamps the current time. The result of userIsAdult then goes to the app through
 * actionAgeVerificationStatus. The same two values, lastConfirmed and isAdult, are copied to and
 * from SharedPreferences and a Bundle under identical keys, so both stores must stay in step.
 */
package com.qualedex.gameWithAds;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.qualedex.game.BaseGameConstants;
import com.qualedex.trigomania.R;

import java.util.Calendar;

public class AgeVerification implements View.OnClickListener {

    private AppWithAds app;
    private Calendar lastConfirmed;
    private boolean isAdult = false;

    public AgeVerification(AppWithAds app)
    {
        this.app = app;

        // Starting ten years back makes confirmationIsValid false until the user answers or saved
        // state is loaded.
        lastConfirmed = Calendar.getInstance();
        lastConfirmed.set(Calendar.YEAR, lastConfirmed.get(Calendar.YEAR)-10);

        if (BaseGameConstants.SHOW_LOG)
        {
            Log.i(BaseGameConstants.LOG_NAME, "Age Verification - Initialize lastConfirmed date to "+lastConfirmed.toString());
        }
    }

    /**
     * An adult answer counts only while it is still valid, so a year-old adult answer reads as not
     * adult.
     */
    public boolean userIsAdult()
    {
        if (isAdult)
            return confirmationIsValid();
        else
            return false;
    }

    public boolean confirmationIsValid()
    {
        boolean result;
        Calendar lastYear = Calendar.getInstance();

        // Valid means answered strictly after this moment one year ago: an answer from 11 months
        // ago passes, one from 13 months ago does not.
        lastYear.set(Calendar.YEAR, lastYear.get(Calendar.YEAR)-1);

        if (BaseGameConstants.SHOW_LOG)
        {
            Log.i(BaseGameConstants.LOG_NAME, "Age Verification - confirmationIsValid()");
            Log.i(BaseGameConstants.LOG_NAME, "Last Year = "+lastYear.toString());
            Log.i(BaseGameConstants.LOG_NAME, "Last Confirmed = "+lastConfirmed.toString());
            Log.i(BaseGameConstants.LOG_NAME, "confirmationIsValid = "+String.valueOf(lastConfirmed.after(lastYear)));
        }

        if (lastConfirmed.after(lastYear))
            result = true;
        else
            result = false;

        return result;
    }

    private void setValues(boolean isAdult)
    {
        this.isAdult = isAdult;
        // Stamping the time here starts a fresh one-year window for either answer.
        lastConfirmed = Calendar.getInstance();
    }

    private Dialog verification;

    public void checkAge()
    {
        // The dialog is created once and reused; later calls only show it again.
        if (verification == null)
        {
            verification = new Dialog(app, R.style.TitleDialog);

            verification.setContentView(R.layout.age_verification_dialog);

            verification.setCanceledOnTouchOutside(false);
            // With cancel and outside touch disabled, the dialog closes only through one of the
            // four click targets below.
            verification.setCancelable(false);

            verification.setTitle(R.string.ageVerificationTitle);

            TextView messageTextView = verification.findViewById(R.id.ageVerificationTextView);
            messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

            verification.findViewById(R.id.button_kid).setOnClickListener(this);
            verification.findViewById(R.id.button_adult).setOnClickListener(this);
            verification.findViewById(R.id.layout_kid).setOnClickListener(this);
            verification.findViewById(R.id.layout_adult).setOnClickListener(this);
        }

        // Skips showing while the dialog is already visible or while the activity is finishing.
        if (!verification.isShowing() && !app.isFinishing())
        {
            verification.show();
        }
    }

    @Override
    public void onClick(View v) {

        // Both the buttons and their surrounding layouts count, so a tap anywhere on a choice
        // records it.
        if (v.getId()==R.id.button_kid || v.getId()==R.id.layout_kid) {
            setValues(false);
        }
        else if (v.getId()==R.id.button_adult || v.getId()==R.id.layout_adult) {
            setValues(true);
        }

        if (verification.isShowing())
            verification.dismiss();

        // Validity was just renewed, so the reported value equals the answer chosen.
        app.actionAgeVerificationStatus(userIsAdult());
    }

    public void saveToPreferences(SharedPreferences.Editor editor)
    {
        editor.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
        editor.putBoolean("isAdult", isAdult);
    }

    public void getFromPreferences(SharedPreferences preferences)
    {
        // A missing key gives zero, the epoch, which is more than a year ago, so nothing saved
        // means no valid confirmation.
        lastConfirmed.setTimeInMillis(preferences.getLong("lastConfirmed", 0));
        isAdult = preferences.getBoolean("isAdult", false);
    }

    public void restoreState(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            lastConfirmed.setTimeInMillis(savedInstanceState.getLong("lastConfirmed", 0));
            isAdult = savedInstanceState.getBoolean("isAdult", false);
        }
        else
        {
            // Without a saved bundle the state resets to an expired, non-adult answer.
            lastConfirmed.setTimeInMillis(0);
            isAdult = false;
        }
    }

    public Bundle saveState()
    {
        Bundle result = new Bundle();

        result.putLong("lastConfirmed", lastConfirmed.getTimeInMillis());
        result.putBoolean("isAdult", isAdult);

        return result;
    }

}
