/*
 * Robolectric tests of the launched game activity around the game itself: the age question and how
 * long its answer lasts, the About list, whose entries depend on a browser and the age, the house
 * ad banner, the interstitial path back to the intro, the review after repeated starts, and the
 * update download. They run against a local game server, and the helpers here find showing dialogs
 * by a button or by title.
 */
package com.qualedex.trigomania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.qualedex.gameWithAds.AboutDialog;
import com.qualedex.gameWithAds.AgeVerification;

import java.lang.reflect.Field;
import java.util.Calendar;

import gameserver.GameServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs of the ads, dialogs and services around the game.
 */
public class AppWithAdsTest extends GameTest {

    /**
     * Registers a handler for the same https view intent that App.onCreate probes, so storage sees
     * a browser.
     */
    private static void addBrowser() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://")), browser);
    }

    /**
     * The age question is recognised by its adult button; null means none is showing, which the
     * tests use to check that it has closed.
     */
    private static Dialog ageDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.button_adult) != null)
                return d;
        return null;
    }

    /**
     * Matches a showing AlertDialog by its title text; null when there is none.
     */
    private static AlertDialog alertTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
                return (AlertDialog) d;
        return null;
    }

    private String text(int id) {
        return app.getRString(id);
    }

    /** The About list that the ABOUT button opens. */
    private AboutDialog openAbout() {
        // Control button 2 opens the About list, which is then the latest dialog.
        Host.tap(app, app.getGc().controlButton[2]);
        return (AboutDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void theAgeIsAskedOnceAndItsAnswerHoldsAfterARestart() throws Exception {
        addBrowser();
        launch();
        assertNotNull(ageDialog());
        ageDialog().findViewById(R.id.button_adult).performClick();
        assertNull(ageDialog());

        // A full teardown and a cleared dialog list make sure that a stale age dialog cannot be
        // found after the restart.
        host.controller.pause().stop().destroy();
        ShadowDialog.reset();
        host = new Host();
        launch();
        assertNull(ageDialog());
        assertTrue(app.ageVerification.userIsAdult());
        // the kept answer is acted on: the consent it leads to offers Ad choices
        assertEquals(3, openAbout().listView.getAdapter().getCount());
    }

    @Test
    public void aboutListsItsEntriesAndEachOpensItsDialog() throws Exception {
        addBrowser();
        launch();
        ageDialog().findViewById(R.id.button_adult).performClick();
        // the consent form that the answer leads to
        alertTitled("Ad choices").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertNull(alertTitled("Ad choices"));
        AboutDialog about = openAbout();
        assertEquals(3, about.listView.getAdapter().getCount());

        // Entry 0 shows aboutText plus the version name, so with aboutText ending in Version the
        // message ends in Version 1.0.
        about.onItemClick(about.listView, null, 0, 0);
        assertEquals(text(R.string.aboutText) + "1.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(text(R.string.aboutText).endsWith("Version "));

        about = new AboutDialog(app, app);
        // Entry 1 asks for the age again, and entry 2 opens the consent form.
        about.onItemClick(about.listView, null, 1, 1);
        assertTrue(ageDialog() != null);
        ageDialog().findViewById(R.id.button_adult).performClick();

        about = new AboutDialog(app, app);
        about.onItemClick(about.listView, null, 2, 2);
        assertNotNull(alertTitled("Ad choices"));
    }

    @Test
    public void aConfirmedChildIsOfferedAdChoicesButNoAgeEntry() throws Exception {
        addBrowser();
        launch();
        // Answering as a child leaves two About entries, with Ad choices at index 1 and no age
        // entry.
        ageDialog().findViewById(R.id.button_kid).performClick();
        alertTitled("Ad choices").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run(50);
        assertNull(alertTitled("Ad choices"));
        AboutDialog about = openAbout();
        assertEquals(2, about.listView.getAdapter().getCount());
        assertEquals(text(R.string.menuAdChoices), about.listView.getAdapter().getItem(1));
        about.onItemClick(about.listView, null, 1, 1);
        assertNotNull(alertTitled("Ad choices"));
        assertNull(ageDialog());
    }

    @Test
    public void moreOpensThePublisherPageFromTheServer() throws Exception {
        launch();
        // Waits until the publisher address points at the test server; control button 3 then opens
        // its publisher page.
        Host.waitFor(() -> app.storage.publisher.startsWith(Host.server.base()));
        Host.tap(app, app.getGc().controlButton[3]);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Host.server.base() + "/publisher", intent.getDataString());
    }

    @Test
    public void saveInAGameSaysItIsNotAvailableYet() throws Exception {
        launch();
        // Inside a game, control button 4 gives the in-development message.
        startMode(2, 1);
        Host.tap(app, app.getGc().controlButton[4]);
        assertEquals(text(R.string.inDevelopment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void theHouseAdShowsOnTheIntroOnlyAndOpensItsTarget() throws Exception {
        launch();
        assertEquals(View.VISIBLE, app.adView.getVisibility());
        Host.waitFor(() -> shadowOf(app.adView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(app.adView).getLastLoadedUrl().startsWith(Host.server.base() + "/ads/Trigo/"));
        // the banner's address gives a page
        java.net.HttpURLConnection page = (java.net.HttpURLConnection) new java.net.URL(shadowOf(app.adView).getLastLoadedUrl()).openConnection();
        assertEquals(200, page.getResponseCode());
        // A finger lifting at 5,5 on the banner opens the ad's target page.
        app.adView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Host.server.base() + "/games/Trigo", shadowOf(app).getNextStartedActivity().getDataString());

        app.toLevelSelect();
        assertEquals(View.GONE, app.adView.getVisibility());
        // shown where it should not be, the helper thread hides it
        app.adView.setVisibility(View.VISIBLE);
        Host.waitFor(() -> app.adView.getVisibility() == View.GONE);
    }

    @Test
    public void leavingAGameReachesTheIntroThroughTheInterstitial() throws Exception {
        launch();
        startMode(1, 1);
        // Back from a game is not the intro, so back goes to the intro, and status 2 shows that it
        // arrived.
        app.onBackPressed();
        assertEquals(2, GameConstants.gameStatus);
    }

    @Test
    public void withPlayServicesTheReviewIsTriedAfterTenGamesCountedAcrossARestart() throws Exception {
        // Installing a package under the Play Services name makes packageInstalled true, and the
        // manager field on Trigo must then be set.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
        addBrowser();
        launch();
        Field manager = Trigo.class.getDeclaredField("manager");
        manager.setAccessible(true);
        assertNotNull(manager.get(app));
        // a level's table and then its game each count as a start: ten starts
        for (int i = 0; i < 5; i++) {
            startMode(2, 1);
            app.toIntro();
        }
        assertFalse(GameConstants.rateDialogShown);

        host.controller.pause().stop().destroy();
        GameConstants.rateCounter = 0;     // a new process
        host = new Host();
        launch();
        startMode(2, 1);
        app.toIntro();
        // Two starts after the restart show the dialog, so the ten before it were kept across the
        // restart.
        assertTrue(GameConstants.rateDialogShown);
    }

    @Test
    public void aNewerVersionOffersItsDownload() throws Exception {
        Host.server();
        GameServer newer = new GameServer(2);
        // The server held in newer takes the place of the shared one until finally reinstalls the
        // shared server.
        newer.install();
        try {
            app = host.launch(null);
            Host.waitFor(() -> alertTitled(app.getRString(R.string.updateTitle)) != null);
            alertTitled(text(R.string.updateTitle)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Host.run(50);
            // Without Play Services the update button opens storage.downloadUrl, which comes from
            // the newer server.
            assertEquals(newer.base() + "/download/Trigo.apk", shadowOf(app).getNextStartedActivity().getDataString());
        } finally {
            newer.stop();
            Host.server.install();
        }
    }

    @Test
    public void withoutABrowserTheLicenceIsShownAndAboutOffersItAlone() throws Exception {
        // Without addBrowser the licence shows at launch, and About offers one entry.
        launch();
        assertNotNull(alertTitled(text(R.string.eulaTitle)));
        assertEquals(1, openAbout().listView.getAdapter().getCount());
    }

    @Test
    public void anAgeAnswerHoldsForOneYear() throws Exception {
        launch();
        AgeVerification age = app.ageVerification;
        android.os.Bundle state = new android.os.Bundle();
        Calendar then = Calendar.getInstance();
        // 364 days ago is still a valid adult answer; two days more, 366 in all, makes it invalid
        // and no longer adult.
        then.add(Calendar.DAY_OF_YEAR, -364);
        state.putLong("lastConfirmed", then.getTimeInMillis());
        state.putBoolean("isAdult", true);
        age.restoreState(state);
        assertTrue(age.userIsAdult());

        then.add(Calendar.DAY_OF_YEAR, -2);
        state.putLong("lastConfirmed", then.getTimeInMillis());
        age.restoreState(state);
        assertTrue(!age.confirmationIsValid() && !age.userIsAdult());
    }
}
