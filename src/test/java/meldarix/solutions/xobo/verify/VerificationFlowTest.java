/*
 * Runs the phone verification screens under Robolectric against a local VerificationServer that is
 * started once for the class and whose URL reaches the app through the xobo.verify.url system
 * property. WelcomeVerifyActivity starts VerificationActivity for a result; that screen confirms
 * the number in a dialog, sends it to the server and starts CheckOTPActivity with the number
 * packed as VerifyData; CheckOTPActivity sends the code and finishes with the server's verdict in
 * its result extras. Tests that change the property must restore it, since every test in the class
 * shares it.
 */
package meldarix.solutions.xobo.verify;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.activities.WebActivity;
import verifyserver.VerificationServer;

/** Entering a phone number and its code, through the app's verify screens and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class VerificationFlowTest {
    private static VerificationServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new VerificationServer();
        // The app takes the verify URL from this property, so it is set before any screen is
        // built.
        System.setProperty("xobo.verify.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        // Clearing the property keeps this server's URL out of other test classes in the same JVM.
        System.clearProperty("xobo.verify.url");
    }

    @Test
    public void welcomeOpensTermsAndVerification() {
        WelcomeVerifyActivity welcome = Robolectric.buildActivity(WelcomeVerifyActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        welcome.findViewById(R.id.verify_button).performClick();
        ShadowActivity.IntentForResult verify = shadow.getNextStartedActivityForResult();
        assertEquals(VerificationActivity.class.getName(), verify.intent.getComponent().getClassName());
        assertEquals(2450, verify.requestCode);

        Intent checked = new Intent().putExtra("response_is_successful", true).putExtra("response_code", "200")
                .putExtra("nationalNumber", "97000001").putExtra("fullPhone", "+22997000001");
        // A successful result fed back makes the welcome screen finish with RESULT_OK and pass
        // fullPhone on unchanged.
        shadow.receiveResult(verify.intent, Activity.RESULT_OK, checked);
        assertTrue(welcome.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("+22997000001", shadow.getResultIntent().getStringExtra("fullPhone"));

        // A fresh screen is used for the terms link: the first clickable span in textView11 must
        // open WebActivity.
        WelcomeVerifyActivity again = Robolectric.buildActivity(WelcomeVerifyActivity.class).setup().get();
        android.text.Spanned terms = (android.text.Spanned) ((android.widget.TextView) again.findViewById(R.id.textView11)).getText();
        terms.getSpans(0, terms.length(), android.text.style.ClickableSpan.class)[0].onClick(again.findViewById(R.id.textView11));
        assertEquals(WebActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberIsSentAndTheRightCodeIsAccepted() throws Exception {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextGetCarrierNumber)).setText("97000002");
        activity.findViewById(R.id.verify_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // CheckOTPActivity starts only after the server answers, so the test polls; the server
        // then holds a code for the full number.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertNotNull(server.codeFor("+22997000002"));
        ShadowActivity.IntentForResult check = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CheckOTPActivity.class.getName(), check.intent.getComponent().getClassName());
        // The number reaches the code screen as VerifyData inside the verify_data_bundle extra.
        VerifyData sent = check.intent.getBundleExtra("verify_data_bundle").getParcelable("verify_data");
        assertEquals("97000002", sent.getNationalNumber());

        assertEquals("200", enterCode(check.intent, server.codeFor("+22997000002")).getStringExtra("response_code"));
        // The wrong code is chosen to differ from the server's: 111111 if the real one is 000000,
        // else 000000; it yields success false and response code 400.
        Intent wrong = enterCode(check.intent, "000000".equals(server.codeFor("+22997000002")) ? "111111" : "000000");
        assertFalse(wrong.getBooleanExtra("response_is_successful", true));
        assertEquals("400", wrong.getStringExtra("response_code"));
    }

    @Test
    public void anErrorAnswerKeepsTheUserOnTheNumberScreen() throws Exception {
        System.setProperty("xobo.verify.url", server.url() + "missing/"); // a path the server answers with 404
        try {
            VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
            ((EditText) activity.findViewById(R.id.editTextGetCarrierNumber)).setText("97000003");
            activity.findViewById(R.id.verify_button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The 404 answer must surface as the unexpected_error toast, and no code screen may
            // start.
            waitFor(() -> activity.getString(R.string.unexpected_error).equals(meldarix.solutions.xobo.Backend.latestToast()));
            assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        } finally {
            // Restoring the URL in finally keeps later tests on the working path even when this
            // one fails.
            System.setProperty("xobo.verify.url", server.url());
        }
    }

    @Test
    public void modifyOnlyClosesTheConfirmDialog() {
        VerificationActivity activity = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.editTextGetCarrierNumber)).setText("97000003");
        activity.findViewById(R.id.verify_button).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());
        // The negative button only closes the dialog: no code is stored on the server for this
        // number.
        assertNull(server.codeFor("+22997000003"));
    }

    @Test
    public void aShortCodeSendsNothing() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("verify_data", new VerifyData("229", "97000004", "+22997000004", null));
        CheckOTPActivity activity = Robolectric.buildActivity(CheckOTPActivity.class,
                new Intent().putExtra("verify_data_bundle", bundle)).setup().get();
        ((EditText) activity.findViewById(R.id.otp_pin_view)).setText("123");
        activity.findViewById(R.id.verify_button).performClick();
        // A three-digit code is not sent: the button stays enabled and the screen stays open.
        assertTrue(activity.findViewById(R.id.verify_button).isEnabled());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void verifyDataTravelsUnderItsJsonNamesAndThroughAParcel() {
        VerifyData data = new VerifyData("229", "97000005", "+22997000005", null);
        data.setCode("123456");
        // Gson writes the fields under their snake_case names.
        com.google.gson.JsonObject json = new com.google.gson.Gson().toJsonTree(data).getAsJsonObject();
        assertEquals("229", json.get("country_code").getAsString());
        assertEquals("97000005", json.get("phone_number").getAsString());
        assertEquals("+22997000005", json.get("full_phone").getAsString());
        assertEquals("123456", json.get("verification_code").getAsString());

        android.os.Parcel parcel = android.os.Parcel.obtain();
        data.writeToParcel(parcel, 0);
        // Rewinding to position 0 is needed before reading back; equality then rests on
        // VerifyData.equals.
        parcel.setDataPosition(0);
        assertEquals(data, VerifyData.CREATOR.createFromParcel(parcel));
    }

    /**
     * Runs one code entry on a fresh CheckOTPActivity built from the same intent, waits for it to
     * finish and returns its result intent; even a rejected code ends with RESULT_OK, the verdict
     * being in the extras.
     */
    private static Intent enterCode(Intent checkIntent, String code) throws Exception {
        ActivityController<CheckOTPActivity> controller = Robolectric.buildActivity(CheckOTPActivity.class, checkIntent).setup();
        CheckOTPActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.otp_pin_view)).setText(code);
        activity.findViewById(R.id.verify_button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }
}
