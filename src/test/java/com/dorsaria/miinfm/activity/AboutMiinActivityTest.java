/*
 * Drives AboutMiinActivity's settings list as a logged-in user. Rows 0 and 1 open WebViewActivity
 * on the privacy-policy and user-agreement links. Row 2, after a confirm dialog, removes the
 * account on the server, clears the session and sends the user to LoginActivity.
 */
package com.dorsaria.miinfm.activity;

import static com.dorsaria.miinfm.activity.MyInfoActivityTest.confirmDialog;
import static com.dorsaria.miinfm.activity.MyInfoActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class AboutMiinActivityTest extends ServerTestBase {

    @Test
    public void linksOpenPagesAndUnregisterLeaves() throws Exception {
        loginAs(KNOWN_PHONE);
        AboutMiinActivity a = Robolectric.buildActivity(AboutMiinActivity.class).setup().get();
        // Index i in this array matches list row i.
        int[] links = {R.string.miin_privacy_policy_link, R.string.miin_user_agreement_link};
        for (int i = 0; i < links.length; i++) {
            tap(a, R.id.settings_list, i);
            // Robolectric records the started Intent instead of launching it, so the test reads it
            // back here.
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(a.getString(links[i]), page.getStringExtra("url"));
            // Building WebViewActivity from the captured Intent checks that the page really loads
            // the URL it was given.
            WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
            assertEquals(a.getString(links[i]), shadowOf(web.webView).getLastLoadedUrl());
        }

        tap(a, R.id.settings_list, 2);
        confirmDialog();
        // Removing the account is a network round trip, so the test waits until the activity
        // finishes itself.
        waitFor(a::isFinishing);
        // The server no longer holds a profile for this phone.
        assertNull(server.profile(KNOWN_PHONE));
        assertNull(SessionManager.getInstance().getToken());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
