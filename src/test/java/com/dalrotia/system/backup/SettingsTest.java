/*
 * Robolectric tests of the backup settings screens, checked through the "br_setting_config" shared
 * preferences that the screens are expected to write. The list on SettingActivity opens the way,
 * email and password screens. The way and password screens save their checkboxes as booleans. The
 * email screen saves "email_to" only for a valid address, and only when it is left by the next or
 * back button. Each test reads the stored values back through the config field after clicking.
 */
package com.dalrotia.system.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private SharedPreferences config;

	@Before
	public void setUp() {
		// Opened anew before each test so the asserts read the same file the screens store into.
		config = RuntimeEnvironment.getApplication().getSharedPreferences("br_setting_config", Context.MODE_PRIVATE);
	}

	@Test
	public void settingRowsOpenWayEmailAndPasswordScreens() {
		SettingActivity tab = Robolectric.buildActivity(SettingActivity.class).setup().get();
		ListView list = tab.findViewById(R.id.setting_list);
		Class<?>[] screens = { SettingBackupWayActivity.class, SettingBackupPersonEmailActivity.class,
				SettingBackupPwdDateActivity.class };
		// Rows 1 to 3 map to screens[row - 1]: row 2, for example, must start
		// SettingBackupPersonEmailActivity. Row 0 is not checked.
		for (int row = 1; row <= 3; row++) {
			// A null view is enough here; the position and the id are both passed as the row
			// number.
			list.performItemClick(null, row, row);
			assertEquals(screens[row - 1].getName(), Device.next().getComponent().getClassName());
		}
	}

	@Test
	public void wayScreenSavesWaysAndTurnsEmailOnThroughTheEmailScreen() {
		ActivityController<SettingBackupWayActivity> c = Robolectric.buildActivity(SettingBackupWayActivity.class).setup();
		SettingBackupWayActivity way = c.get();
		assertTrue(((CheckBox) way.findViewById(R.id.way_service)).isChecked());
		way.findViewById(R.id.way_sdcard).performClick();
		way.findViewById(R.id.way_service).performClick();
		// The getBoolean defaults are the opposite of the expected values, so a key that was never
		// written fails the assert.
		assertTrue(config.getBoolean("way_sdcard", false));
		assertFalse(config.getBoolean("way_service", true));

		// Turning email on does not save at once; it must start the email screen with a true
		// "way_email" extra, which the test then starts itself.
		way.findViewById(R.id.way_email).performClick();
		Intent it = Device.next();
		assertTrue(it.getBooleanExtra("way_email", false));
		SettingBackupPersonEmailActivity email = Device.start(it);
		((TextView) email.findViewById(R.id.edit_email)).setText("me@example.org");
		email.findViewById(R.id.activity_btn_next).performClick();
		assertTrue(email.isFinishing());
		// The email checkbox is expected to show the saved state only after the way screen comes
		// back to the foreground, which pause and resume imitate.
		c.pause().resume();
		assertTrue(((CheckBox) way.findViewById(R.id.way_email)).isChecked());
		assertEquals("me@example.org", config.getString("email_to", ""));

		// Turning email off needs no address, so the flag is stored directly.
		way.findViewById(R.id.way_email).performClick();
		assertFalse(config.getBoolean("way_email", true));
	}

	@Test
	public void emailScreenRefusesAnInvalidAddress() {
		SettingBackupPersonEmailActivity email = Robolectric.buildActivity(SettingBackupPersonEmailActivity.class).setup()
				.get();
		((TextView) email.findViewById(R.id.edit_email)).setText("not-an-address");
		email.findViewById(R.id.activity_btn_next).performClick();
		assertFalse(email.isFinishing());
		assertEquals(email.getString(R.string.remind_email_path_err), ShadowToast.getTextOfLatestToast());
		// The "" default means nothing may have been stored for a refused address.
		assertEquals("", config.getString("email_to", ""));
	}

	@Test
	public void passwordScreenMarksGroupsForEncryption() {
		SettingBackupPwdDateActivity pwd = Robolectric.buildActivity(SettingBackupPwdDateActivity.class).setup().get();
		pwd.findViewById(R.id.sec_pic).performClick();
		pwd.findViewById(R.id.sec_mov).performClick();
		assertTrue(config.getBoolean("sec_pic", false));
		assertTrue(config.getBoolean("sec_mov", false));
		// A group that was not clicked must stay unmarked.
		assertFalse(config.getBoolean("sec_mus", false));
	}

	@Test
	public void leavingTheEmailScreenWithAValidAddressSavesItWithTheWay() {
		Intent it = new Intent(RuntimeEnvironment.getApplication(), SettingBackupPersonEmailActivity.class);
		SettingBackupPersonEmailActivity email = Robolectric
				.buildActivity(SettingBackupPersonEmailActivity.class, it.putExtra("way_email", true)).setup().get();
		((TextView) email.findViewById(R.id.edit_email)).setText("me@example.org");
		// The back button must save like the next button when the screen was opened to turn email
		// on.
		email.findViewById(R.id.activity_btn_back).performClick();
		assertTrue(config.getBoolean("way_email", false));
		assertEquals("me@example.org", config.getString("email_to", ""));
	}
}
