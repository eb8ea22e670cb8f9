/*
 * Drives the register and login screens as a user would, with fill, type and clicks, against the
 * server fixture. It checks the session SessionInfo keeps and the codes the server holds. signUp
 * goes from the launcher through registration and its confirm dialog, then logs in with the
 * server's last code and reaches the main screen, which leads on to the catalogue. Several tests
 * rely on the server's lastCode becoming null once a code is spent and staying set while it is
 * pending.
 */
package com.privenex.snotify.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.android.gcm.GCMRegistrar;
import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Country;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.notifiers.QueryNotifiers;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 1 and 2: the launcher, sign-up with the code the server sent by SMS, log-in of a known
 * phone with a resent code and its messages restored, the start with a stored session, and the
 * errors the two screens check.
 */
public class SignUpLoginTest extends AppTestBase {

	/**
	 * Every sign-up here uses this phone; picking ES in the spinner gives the prefix 34.
	 */
	private static final String MOBILE = "600123456";

	@Test
	public void newUserSignsUpAndReachesMessages() {
		signUp();
		assertEquals("34", SessionInfo.getPrefix());
		assertEquals(MOBILE, SessionInfo.getMobile());
		// The code was spent on the validation that gave the stored session
		assertNull(server.lastCode("34", MOBILE));
		// A non-empty hash is the stored session.
		assertFalse(SessionInfo.getHashCode().isEmpty());
	}

	@Test
	public void secondStartGoesStraightToMessages() {
		signUp();
		// The second launch finds the stored session.
		AutoLoginActivity splash = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
		ImageView banner = (ImageView) splash.findViewById(R.id.splash_image);
		// The banner the server sent (320x80) in place of the layout's placeholder
		until(() -> banner.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 320
				&& ((BitmapDrawable) banner.getDrawable()).getBitmap().getHeight() == 80);
		// The splash screen leads straight to MessagesGrouped, with no registration screen on the
		// way.
		next(splash, MessagesGrouped.class);
		// The push id the first log-in got from GCM reaches the server
		String regId = GCMRegistrar.getRegistrationId(splash);
		assertFalse(regId.isEmpty());
		// Polled because the registration id is sent to the server asynchronously.
		until(() -> regId.equals(server.registrationId("34", MOBILE)));
	}

	@Test
	public void knownPhoneLogsInWithResentCodeAndGetsItsMessages() throws Exception {
		// Signed up on another device, which received a message from the Town Hall (run by the
		// catalogue's 600000001); then the Harbour Fish House (600000004) sent it one more
		JSONObject other = account("34", MOBILE);
		// other holds the account's id and hashcode, both used below to act as the other device.
		String userId = other.getString("id");
		String received = sendAdmin("600000001", userId, "Water cut", "No water on Monday");
		// The Town Hall message is acknowledged with the other device's session, so only the Fish
		// House message is still unacknowledged.
		post("message/received", "prefix", "34", "mobile", MOBILE, "code", other.getString("hashcode"), "message", received);
		sendAdmin("600000004", userId, "Fresh catch", "Sea bream today");

		RegisterActivity register = next(Robolectric.buildActivity(AutoLoginActivity.class).setup().get(), RegisterActivity.class);
		fill(register, R.id.spinner, "ES", MOBILE);
		type(register, R.id.et_email, "ana@mail.example");
		register.findViewById(R.id.btn_register).performClick();
		// btn_si confirms the dialog that registration shows.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
		// Already validated (409): the dialog's OK leads to log-in
		Dialog known = ShadowDialog.getLatestDialog();
		// The OK button is polled because the dialog changes only after the server answers.
		until(() -> known.findViewById(R.id.ok_button).isShown());
		known.findViewById(R.id.ok_button).performClick();

		LoginActivity login = next(register, LoginActivity.class);
		fill(login, R.id.et_code_spinner, "ES", MOBILE);
		// No code is pending before the resend.
		assertNull(server.lastCode("34", MOBILE));
		login.findViewById(R.id.tv_resend_code).performClick();
		// The dialog text must match the resend notice before the new code is read.
		until(() -> message().equals(login.getString(R.string.msg_info_sms_resend)));
		ShadowDialog.getLatestDialog().dismiss();
		// The resent code is taken from the server.
		type(login, R.id.et_code, server.lastCode("34", MOBILE));
		login.findViewById(R.id.login_btn).performClick();

		// The main screen is asked for but not opened here: opening it clears the notifications,
		// and the restored messages may come before or after that
		started(login, MessagesGrouped.class);
		assertEquals(userId, SessionInfo.getUserID());
		DBAdapter db = new DBAdapter(login).open();
		// The restored messages are grouped under notifier ids "1" and "4".
		until(() -> db.countMessagesShort("1", null) == 1 && db.countMessagesShort("4", null) == 1);
		assertEquals("Water cut", db.getMessagesShort("1", null, null, 10, null).get(0).getSubject());
		assertEquals("Fresh catch", db.getMessagesShort("4", null, null, 10, null).get(0).getSubject());
		db.close();
		NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		// Two messages were restored but one notification is expected; only one of them was left
		// unacknowledged above.
		until(() -> shadowOf(nm).size() == 1);
	}

	@Test
	public void emptyPhoneAndWrongCodeAreRefused() {
		RegisterActivity register = next(Robolectric.buildActivity(AutoLoginActivity.class).setup().get(), RegisterActivity.class);
		type(register, R.id.et_email, "ana@mail.example");
		register.findViewById(R.id.btn_register).performClick();
		// An empty phone sets an error on the field and opens no dialog.
		assertEquals(register.getString(R.string.reg_err_enter_mobile), ((EditText) register.findViewById(R.id.et_mobile)).getError().toString());
		assertNull(ShadowDialog.getLatestDialog());

		fill(register, R.id.spinner, "ES", MOBILE);
		register.findViewById(R.id.btn_register).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
		LoginActivity login = next(register, LoginActivity.class);
		String code = server.lastCode("34", MOBILE);
		// A wrong code that always differs from the real one: 654321 if the real code is 123456,
		// otherwise 123456.
		type(login, R.id.et_code, code.equals("123456") ? "654321" : "123456");
		login.findViewById(R.id.login_btn).performClick();
		until(() -> message().equals(login.getString(R.string.unauthorized_user)));
		// No screen is started and no session is stored.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertEquals("", SessionInfo.getHashCode());
		// The code is still pending
		assertEquals(code, server.lastCode("34", MOBILE));
	}

	@Test
	@Config(qualifiers = "fr-rGP")
	public void guadeloupeAndTheVirginIslandsGetTheirPrefixes() {
		RegisterActivity register = next(Robolectric.buildActivity(AutoLoginActivity.class).setup().get(), RegisterActivity.class);
		Spinner spinner = (Spinner) register.findViewById(R.id.spinner);
		// Preselected from the device's country
		assertEquals("590", ((Country) spinner.getSelectedItem()).getCode());
		fill(register, R.id.spinner, "VG", MOBILE);
		// Picking VG selects the 1284 prefix.
		assertEquals("1284", ((Country) spinner.getSelectedItem()).getCode());
	}

	@Test
	public void backDuringTheProgressDialogDropsTheAnswer() {
		RegisterActivity register = next(Robolectric.buildActivity(AutoLoginActivity.class).setup().get(), RegisterActivity.class);
		fill(register, R.id.spinner, "ES", MOBILE);
		type(register, R.id.et_email, "ana@mail.example");
		register.findViewById(R.id.btn_register).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();
		// The dialog is closed with back while the registration request is in flight.
		back(register);
		// The request still reaches the server, which now holds a code.
		until(() -> server.lastCode("34", MOBILE) != null);
		settle();
		// Once the answer has had time to arrive, the finished screen starts nothing.
		assertNull(shadowOf(register).getNextStartedActivity());

		// The login screen is opened directly because the registration screen has finished.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.et_code_spinner, "ES", MOBILE);
		type(login, R.id.et_code, server.lastCode("34", MOBILE));
		login.findViewById(R.id.login_btn).performClick();
		back(login);
		// The code is spent once the server has answered
		until(() -> server.lastCode("34", MOBILE) == null);
		settle();
		assertNull(shadowOf(login).getNextStartedActivity());
		// The answer that spent the code was dropped, so no session was stored.
		assertEquals("", SessionInfo.getHashCode());
	}

	// Back on the progress dialog closes the screen while its request is on its way
	private static void back(Activity a) {
		// Only the key-down event is dispatched; the test expects the screen to be finishing after
		// it.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(a.isFinishing());
	}

	// Runs the main looper for a second, time enough for a local answer to arrive
	private static void settle() {
		// A deadline one second ahead; the condition below stays false until it passes.
		long end = System.currentTimeMillis() + 1000;
		until(() -> System.currentTimeMillis() > end);
	}

	// The notifier run by that phone sends the user a message without a push; returns its id
	private String sendAdmin(String notifierMobile, String userId, String subject, String body) throws JSONException {
		// "push" set to "0" sends without a push. The notifier's hashcode comes from its account.
		String answer = post("message/send/admin", "prefix", "34", "mobile", notifierMobile, "code", account("34", notifierMobile).getString("hashcode"),
				"user", userId, "subject", subject, "message", body, "push", "0");
		return new JSONObject(answer).getJSONObject("response").getString("id");
	}

	// From the launcher through sign-up and log-in with the code the server sent, as Spain +34
	private void signUp() {
		AutoLoginActivity splash = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
		RegisterActivity register = next(splash, RegisterActivity.class);
		fill(register, R.id.spinner, "ES", MOBILE);
		type(register, R.id.et_email, "ana@mail.example");
		register.findViewById(R.id.btn_register).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_si).performClick();

		LoginActivity login = next(register, LoginActivity.class);
		// The login screen arrives prefilled with the phone and the 34 prefix chosen at
		// registration.
		assertEquals(MOBILE, ((EditText) login.findViewById(R.id.et_mobile)).getText().toString());
		assertEquals("34", ((Country) ((Spinner) login.findViewById(R.id.et_code_spinner)).getSelectedItem()).getCode());
		type(login, R.id.et_code, server.lastCode("34", MOBILE));
		login.findViewById(R.id.login_btn).performClick();
		MessagesGrouped main = next(login, MessagesGrouped.class);
		// With no messages yet, the main screen leads the new user on to the catalogue
		started(main, QueryNotifiers.class);
	}

	// Picks the country as a user taps it in the spinner, and types the phone
	private static void fill(Activity a, int spinnerId, String country, String mobile) {
		Spinner s = (Spinner) a.findViewById(spinnerId);
		// Countries are matched by getName against a code such as "ES". With no match the
		// selection stays as it was, and with several matches the last one wins.
		for (int i = 0; i < s.getCount(); i++)
			if (((Country) s.getItemAtPosition(i)).getName().equals(country))
				s.setSelection(i);
		type(a, R.id.et_mobile, mobile);
	}

	/**
	 * Sets the text directly, with no key events.
	 */
	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}
}
