/*
 * Drives the login screen against the server. A valid phone number enables Next, which asks for an
 * SMS code and switches to the code page with a 60-second resend countdown. Submitting the code
 * the server last issued finishes the activity and starts either the main screen for a known
 * number or SetInfoActivity for a new one. Other tests cover the phone-number rule and a refused
 * code request that resets the countdown. The SessionManager singleton and the server's per-phone
 * records carry state between steps.
 */
package com.dorsaria.miinfm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorsaria.miinfm.R;
import com.dorsaria.miinfm.ServerTestBase;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import unnamed.SessionManager;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {

    private LoginActivity open() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types phone, taps Next and waits for the SMS page. */
    private void requestCode(LoginActivity a, String phone) {
        // smsPageShown turns true only once the request has been answered, so waiting on it also
        // waits for the server; the toast confirms the code was sent.
        a.phoneInput.setText(phone);
        a.nextPhoneButton.performClick();
        waitFor(() -> a.smsPageShown);
        assertEquals(a.getString(R.string.validation_code_sent), ShadowToast.getTextOfLatestToast());
    }

    /** Types code into the boxes, taps Next and returns the activity login started. */
    private Intent submitCode(LoginActivity a, String code) {
        // Setting the whole code enables Next; waiting for isFinishing covers the login round
        // trip, and the started activity then shows where login leads.
        a.codeInputLayout.setText(code);
        assertTrue(a.nextSmsButton.isEnabled());
        a.nextSmsButton.performClick();
        waitFor(() -> a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void knownNumberLogsInToMuse() {
        LoginActivity a = open();
        // Five digits leave Next disabled.
        a.phoneInput.setText("12345");
        assertFalse(a.nextPhoneButton.isEnabled());
        requestCode(a, KNOWN_PHONE);
        assertEquals(View.VISIBLE, a.smsInputLayout.getVisibility());
        // the 60 s resend countdown runs
        String resend = a.getString(R.string.resend_sms_code);
        // The countdown appends the seconds left; advancing the looper 10 s moves it from 60s to
        // 50s, and the resend link stays disabled meanwhile.
        assertEquals(resend + " (60s)", a.obtainSmsView.getText().toString());
        assertFalse(a.obtainSmsView.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(resend + " (50s)", a.obtainSmsView.getText().toString());

        // three figures leave Next disabled; a wrong code is refused
        a.codeInputLayout.setText("123");
        assertFalse(a.nextSmsButton.isEnabled());
        // Picks a four-digit code that surely differs from the issued one: "1111" if the server
        // issued "0000", otherwise "0000".
        String wrong = "0000".equals(server.lastCode(KNOWN_PHONE)) ? "1111" : "0000";
        a.codeInputLayout.setText(wrong);
        a.nextSmsButton.performClick();
        String incorrect = a.getString(R.string.error_incorrect_validation);
        // A refused code only shows the error toast and keeps the activity open.
        waitFor(() -> incorrect.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        // "change phone number" goes back to the phone page
        a.findViewById(R.id.change_phone_number).performClick();
        waitFor(() -> a.smsInputLayout.getVisibility() == View.GONE);
        assertFalse(a.smsPageShown);

        requestCode(a, KNOWN_PHONE);
        // After going back to the phone page, a fresh request and the latest issued code log in;
        // the session then holds the phone and a token.
        Intent next = submitCode(a, server.lastCode(KNOWN_PHONE));
        assertEquals(MuseActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(KNOWN_PHONE, SessionManager.getInstance().getPhone());
        assertNotNull(SessionManager.getInstance().getToken());
    }

    @Test
    public void newNumberGoesToSetInfo() {
        LoginActivity a = open();
        // A number the server has no profile for; after login the server holds a profile for it.
        String phone = "13912345678";
        requestCode(a, phone);
        Intent next = submitCode(a, server.lastCode(phone));
        assertEquals(SetInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(phone, SessionManager.getInstance().getPhone());
        assertNotNull(server.profile(phone));
    }

    @Test
    public void phoneNumberRule() {
        LoginActivity a = open();
        // empty, not starting with 1, 10 digits
        for (String bad : new String[] {"", "23800000001", "1380000000"}) {
            a.phoneInput.setText(bad);
            assertFalse(bad, a.isPhoneNumberValid());
            assertFalse(bad, a.nextPhoneButton.isEnabled());
        }
        a.phoneInput.setText(KNOWN_PHONE);
        assertTrue(a.isPhoneNumberValid());
        assertTrue(a.nextPhoneButton.isEnabled());
    }

    @Test
    public void refusedCodeRequestStopsCountdown() {
        LoginActivity a = open();
        // Valid to the app (a phone keypad types '-'), refused by the server with code 1001.
        a.phoneInput.setText("1380000-001");
        a.nextPhoneButton.performClick();
        // The error toast is the error string followed directly by the server's code.
        String expected = a.getString(R.string.error) + "1001";
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // Two seconds later the countdown has been stopped: plain resend text, the link enabled
        // again, codeRequested false and the code page still hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(a.getString(R.string.resend_sms_code), a.obtainSmsView.getText().toString());
        assertTrue(a.obtainSmsView.isEnabled());
        assertFalse(a.codeRequested);
        assertEquals(View.GONE, a.smsInputLayout.getVisibility());
    }
}
