/*
 * Drives the member screens end to end under Robolectric: login, the account page,
 * password-checked changes of email, phone and password, registration and the lost-password
 * lookup. Before each test, setUp logs out and registers alice with password pass123 through
 * MpApi, so the tests that log in start from that known account. The helpers login and change
 * chain screens by starting each intent Device.next() hands back, and use Device.waitFor to wait
 * for the request's answer. Results are read from three places: dialog text from
 * Device.dialogMessage, UserPreference values, and the account's properties file under
 * Device.serverData().
 */
package com.dalrotia.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalrotia.member.data.UserPreference;
import com.dalrotia.member.ui.CheckPasswordActivity;
import com.dalrotia.member.ui.DalrotiaLoginActivity;
import com.dalrotia.member.ui.LoginedMainActivity;
import com.dalrotia.member.ui.LostPasswordActivity;
import com.dalrotia.member.ui.ModifyEmailActivity;
import com.dalrotia.member.ui.ModifyPasswordActivity;
import com.dalrotia.member.ui.ModifyUserPhoneActivity;
import com.dalrotia.member.ui.RegActivity_Step_1;
import com.dalrotia.member.util.Commons;
import com.dalrotia.mp.MpApi;
import com.dalrotia.system.backup.Device;
import com.dalrotia.system.backup.R;

import java.io.File;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	private Context app;

	@Before
	public void setUp() {
		Device.setUp();
		app = RuntimeEnvironment.getApplication();
		// Logged-in state is cleared first, because a logged-in start makes the login screen
		// forward straight to the account page, as the first test shows.
		Config.setLogined(false);
		MpApi.getAPI().setUserInfoURL(Commons.userinfo_url);
		// Most tests log in as this account; the password-change test moves it to pass456, which
		// is why its closing check with pass123 fails.
		MpApi.getAPI().register("alice", "pass123", "alice@example.org", "x");
	}

	private static void set(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String lastDialog() {
		return Device.dialogMessage();
	}

	/**
	 * Fills both fields of a fresh login screen and submits. It returns the screen so the caller
	 * can tell success (the screen is finishing) from refusal (a dialog is up).
	 */
	private DalrotiaLoginActivity login(String user, String pwd) {
		DalrotiaLoginActivity login = Robolectric.buildActivity(DalrotiaLoginActivity.class).setup().get();
		set(login, R.id.UserNameEditText, user);
		set(login, R.id.PasswordEditText, pwd);
		login.findViewById(R.id.SubmitLoginButton).performClick();
		// && binds tighter than ||, so the wait ends on finishing, or on a latest dialog that is
		// not a ProgressDialog. Without the instanceof check, any progress dialog shown while the
		// request runs would end the wait before the answer.
		Device.waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		return login;
	}

	/**
	 * Reads the server-side record of an account from accounts/<name>.properties under
	 * Device.serverData(). A missing file makes newBufferedReader throw, which fails the test.
	 */
	private Properties account(String name) throws Exception {
		Properties p = new Properties();
		try (java.io.Reader r = java.nio.file.Files.newBufferedReader(new File(Device.serverData(), "accounts/" + name + ".properties").toPath())) {
			p.load(r);
		}
		return p;
	}

	@Test
	public void loginRefusesEmptyAndWrongAndKeepsTheUserWhenRight() {
		// An empty user name is refused with the member_username_null message.
		login("", "");
		assertEquals(app.getString(R.string.member_username_null), lastDialog());
		login("alice", "wrong");
		assertEquals(app.getString(R.string.member_login_error), lastDialog());

		DalrotiaLoginActivity ok = login("alice", "pass123");
		assertTrue(ok.isFinishing());
		assertTrue(Config.isLogined());
		assertEquals("alice@example.org", UserPreference.getEmail(app));
		// A good login both stores the email locally and starts LoginedMainActivity.
		assertEquals(LoginedMainActivity.class.getName(), Device.next().getComponent().getClassName());

		// again while logged in: straight to the account page
		Robolectric.buildActivity(DalrotiaLoginActivity.class).create();
		// create() alone is enough to trigger the redirect; the screen never needs to be resumed.
		assertEquals(LoginedMainActivity.class.getName(), Device.next().getComponent().getClassName());
		Config.setLogined(false);
		// Once logged out, a fresh login screen comes prefilled with the last user name.
		assertEquals("alice", text(Robolectric.buildActivity(DalrotiaLoginActivity.class).setup().get(), R.id.UserNameEditText));
	}

	@Test
	public void accountPageShowsTheUser() {
		login("alice", "pass123");
		LoginedMainActivity page = Robolectric.buildActivity(LoginedMainActivity.class).setup().get();
		assertEquals("alice", text(page, R.id.UserNameTextView));
		// A newly registered account starts with an integral of "0".
		assertEquals("0", text(page, R.id.IntegralTextView));
		assertEquals("alice@example.org", text(page, R.id.EmailTextView));
	}

	/** Account page button → old password check → the change screen, sending value. */
	private void change(int button, Class<?> screen, String value) {
		// Each change starts from a fresh account page. The old password is always entered as
		// pass123, so any change made after the password has moved to pass456 would stop at the
		// check screen.
		LoginedMainActivity page = Robolectric.buildActivity(LoginedMainActivity.class).setup().get();
		page.findViewById(button).performClick();
		CheckPasswordActivity check = Device.start(Device.next());
		set(check, R.id.OldPasswordEditText, "pass123");
		check.findViewById(R.id.SubmitPasswordButton).performClick();
		// The check screen finishes only after the old password is accepted; only then has it
		// started the change screen whose intent is read next.
		Device.waitFor(check::isFinishing);
		Intent it = Device.next();
		assertEquals(screen.getName(), it.getComponent().getClassName());
		// The change screens reuse the OldPasswordEditText and SubmitPasswordButton ids for the
		// new value and its submit.
		Activity modify = Device.start(it);
		set(modify, R.id.OldPasswordEditText, value);
		modify.findViewById(R.id.SubmitPasswordButton).performClick();
		Device.waitFor(modify::isFinishing);
	}

	@Test
	public void passwordEmailAndPhoneChangeOnTheServerAfterTheOldPassword() throws Exception {
		login("alice", "pass123");
		// The password is changed last, because change() proves the old password with pass123
		// every time.
		change(R.id.ModifyEmailButton, ModifyEmailActivity.class, "new@example.org");
		change(R.id.ModifyPhoneButton, ModifyUserPhoneActivity.class, "13900001111");
		assertEquals("new@example.org", UserPreference.getEmail(app));
		assertEquals("13900001111", UserPreference.getPhoneNumber(app));
		LoginedMainActivity page = Robolectric.buildActivity(LoginedMainActivity.class).setup().get();
		assertEquals("13900001111", text(page, R.id.PhoneNumberTextView));
		change(R.id.ModifyPasswordButton, ModifyPasswordActivity.class, "pass456");
		// Both values are read from the server file, which shows the email change reached the
		// server and not only UserPreference.
		assertEquals("pass456", account("alice").getProperty("password"));
		assertEquals("new@example.org", account("alice").getProperty("email"));

		// a wrong old password
		page.findViewById(R.id.ModifyPasswordButton).performClick();
		// page was built before the password change, but its button still opens the check screen.
		CheckPasswordActivity check = Device.start(Device.next());
		set(check, R.id.OldPasswordEditText, "pass123");
		check.findViewById(R.id.SubmitPasswordButton).performClick();
		// pass123 is now the wrong old password, because the account's password is pass456.
		assertEquals(app.getString(R.string.member_check_old_password_error), lastDialog());
	}

	@Test
	public void registerCreatesTheAccountAndTheLoginScreenOffersIt() throws Exception {
		DalrotiaLoginActivity login = Robolectric.buildActivity(DalrotiaLoginActivity.class).setup().get();
		// NewUserNameButton on the login screen opens registration.
		login.findViewById(R.id.NewUserNameButton).performClick();
		RegActivity_Step_1 reg = Device.start(Device.next());
		set(reg, R.id.UserNameEditText, "bob");
		set(reg, R.id.PasswordEditText, "bobpass");
		set(reg, R.id.EmailEditText, "bob@example.org");
		reg.findViewById(R.id.SubmitRegButton).performClick();
		Device.waitFor(reg::isFinishing);
		// bob's account file exists only if registration reached the server.
		assertEquals("bobpass", account("bob").getProperty("password"));
		// Registration also leaves bob as the remembered user name for the next login screen.
		assertEquals("bob", text(Robolectric.buildActivity(DalrotiaLoginActivity.class).setup().get(), R.id.UserNameEditText));
	}

	@Test
	public void lostPasswordShowsWhereThePasswordWent() {
		DalrotiaLoginActivity login = Robolectric.buildActivity(DalrotiaLoginActivity.class).setup().get();
		login.findViewById(R.id.LostPasswordButton).performClick();
		LostPasswordActivity lost = Device.start(Device.next());
		set(lost, R.id.OldPasswordEditText, "alice");
		// The lost-password screen takes the user name in its OldPasswordEditText.
		lost.findViewById(R.id.SubmitPasswordButton).performClick();
		// member_lost_password_sent is formatted with the registered email of the named user.
		assertEquals(app.getString(R.string.member_lost_password_sent, "alice@example.org"), lastDialog());
		set(lost, R.id.OldPasswordEditText, "nobody");
		lost.findViewById(R.id.SubmitPasswordButton).performClick();
		// An unknown user gets member_lost_password_none instead.
		assertEquals(app.getString(R.string.member_lost_password_none), lastDialog());
	}
}
