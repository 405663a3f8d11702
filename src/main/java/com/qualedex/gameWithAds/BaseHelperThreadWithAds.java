package com.qualedex.gameWithAds;

import android.util.Log;

import com.qualedex.game.BaseGameConstants;
import com.qualedex.game.BaseHelperThread;

/**
 * Narrows the helper thread's app to AppWithAds. On each handleAd call it triggers
 * handleHardChange when an ad view is on screen although the app says no ad should be displayed.
 */
public class BaseHelperThreadWithAds extends BaseHelperThread {

    @Override
    public AppWithAds getApp()
    {
        return (AppWithAds)super.getApp();
    }

    @Override
    public void handleAd()
    {
        if (!getApp().shouldDisplayAd())
            if (getApp().adView != null)
                if (getApp().adView.isShown())
                {
                    if (BaseGameConstants.SHOW_LOG)
                    {
                        Log.i(BaseGameConstants.LOG_NAME, "HelperThread - Ad should not show");
                    }

                    getApp().handleHardChange();
                }
    }
}
