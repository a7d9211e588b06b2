package com.velnovel.android.mdm.client.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.velnovel.android.mdm.Host;
import com.wifidata.view.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: Welcome until the terms are accepted, then the last screen */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private Host host;

    @After
    public void stopTheApp() {
        host.stop();
    }


    /** The acceptance the engine keeps (the app version that accepted), or "" */
    private static String termsAccepted(Host host) {
        // The key goes in selectionArgs, with a null selection.
        Cursor cursor = host.app.getContentResolver().query(
                Uri.parse("content://com.velnovel.android.mdm.CONTENT_PROVIDER/newapi/fetch_preference"),
                null, null, new String[] {"terms_of_use_accepted"}, null);
        try {
            // No row reads as not accepted.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("value")) : "";
        } finally {
            cursor.close();
        }
    }

    private static String text(TextView view, URLSpan link) {
        Spanned text = (Spanned) view.getText();
        // The linked text, then its URL, e.g. "Terms of Use" followed by its address.
        return text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + " " + link.getURL();
    }

    /** A run of the app before this one, in its own process, in which the user accepted the terms */
    private static Host acceptedBefore() {
        Host before = new Host();
        before.app.sendBroadcast(new Intent("com.velnovel.android.mdm.TERMS_OF_USE").putExtra("accepted", true));
        // Up to 250 rounds of at least 20 ms, about 5 s. If the value never comes, the loop ends
        // without failing.
        for (int i = 0; i < 250 && termsAccepted(before).isEmpty(); i++) {
            before.settle(20);
        }
        // The second Host starts the engine's statics over but shares the application, so the
        // stored acceptance carries over.
        before.stop();
        return new Host();
    }

    @Test
    public void aFreshInstallOpensWelcomeAndGettingStartedStoresTheAcceptanceAndOpensSummary() {
        host = new Host();
        host.launch();
        Activity welcome = host.followAll(false);
        assertTrue(welcome instanceof WelcomeActivity);

        TextView terms = (TextView) welcome.findViewById(R.id.termsOfUse);
        assertEquals("By tapping \"Let's get started\" you accept the Terms of Use and the Privacy Policy.", terms.getText().toString());
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("Privacy Policy http://www.vendor.example/privacy-policy/", text(terms, links[0]));
        assertEquals("Terms of Use http://www.vendor.example/disclaimer/", text(terms, links[1]));
        assertEquals("", termsAccepted(host));

        welcome.findViewById(R.id.BtnLetsGetStarted).performClick();
        assertTrue(host.followAll(false) instanceof SummaryActivity);
        for (int i = 0; i < 250 && termsAccepted(host).isEmpty(); i++) {
            host.settle(20);
        }
        // The app version that accepted, so it changes with the version.
        assertEquals("4.2.0", termsAccepted(host));

        // the next start in the same process skips Welcome
        host.launch();
        assertTrue(host.followAll(false) instanceof SummaryActivity);
    }

    @Test
    public void theNextStartSkipsWelcomeAndOpensTheLastScreen() {
        host = acceptedBefore();
        host.app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putString("last_activity", AboutActivity.class.getName()).commit();

        host.launch();
        assertTrue(host.followAll(false) instanceof AboutActivity);

        // plan setup, last shown, is opened only by its plan's row: the start falls back to Summary
        host.app.getSharedPreferences("mdm_preferences", Context.MODE_PRIVATE).edit()
                .putString("last_activity", PlanConfigurationActivity.class.getName()).commit();
        host.launch();
        assertTrue(host.followAll(false) instanceof SummaryActivity);
    }

    @Test
    public void replayingTheIntroFromAboutShowsWelcomeAgain() {
        host = acceptedBefore();
        Activity about = host.start(new Intent(host.app, AboutActivity.class));

        about.findViewById(R.id.re_play_intro).performClick();
        Activity welcome = host.followAll(false);
        assertTrue(welcome instanceof WelcomeActivity);

        welcome.findViewById(R.id.BtnLetsGetStarted).performClick();
        assertTrue(host.followAll(false) instanceof SummaryActivity);
        host.launch();
        assertTrue(host.followAll(false) instanceof SummaryActivity);
    }
}
