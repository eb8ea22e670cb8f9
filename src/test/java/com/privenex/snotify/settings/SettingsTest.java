/*
 * Exercises the ChangeSettings screen under Robolectric. Its checkboxes, seek bar, ringtone result
 * and time pickers are driven by clicks, and their effect is read back through SessionInfo, a
 * reopened screen and the shadow AlarmManager's scheduled alarms. A quiet interval is seen as two
 * alarms, told apart by the boolean "enable" extra of their intents. The one with false is due at
 * the "from" time and turns notifications off; the one with true is due at "until" and turns them
 * back on. fire sends an alarm and idles the main looper so its receiver has run before the next
 * assertion.
 */
package com.privenex.snotify.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.messages.MessagesGrouped;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

public class SettingsTest extends AppTestBase {

	@Test
	public void aChangeIsKeptAndSeenByTheNextScreen() {
		// Every test that needs a session signs in its own mobile.
		signIn("34", "622000001");
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		ChangeSettings settings = openMenuItem(main, R.id.settings, ChangeSettings.class);

		// Vibration starts checked, since this one click leaves it unchecked on the reopened
		// screen.
		click(settings, R.id.cb_vibration);
		click(settings, R.id.cb_notifications);
		assertFalse(SessionInfo.areNotificationsEnabled());
		click(settings, R.id.cb_notifications);
		// Turning notifications back on leaves a GCM registration id for the app.
		assertTrue(SessionInfo.areNotificationsEnabled());
		assertNotEquals("", GCMRegistrar.getRegistrationId(app));
		((SeekBar) settings.findViewById(R.id.sb_distance)).setProgress(12);
		// The ringtone button starts a picker, whose result is handed back by hand with a chosen
		// uri.
		click(settings, R.id.btn_ringtone);
		Intent picker = shadowOf(settings).getNextStartedActivity();
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		// Sound is unchecked after the tone is picked; the reopened box shows it off, while the
		// picked uri is still kept in SessionInfo.
		click(settings, R.id.cb_sound);
		settings.finish();

		// A fresh ChangeSettings from the same main screen shows only what was stored, so these
		// checks fail if a change was kept only in the finished screen's views.
		ChangeSettings again = openMenuItem(main, R.id.settings, ChangeSettings.class);
		assertFalse(((CheckBox) again.findViewById(R.id.cb_vibration)).isChecked());
		assertFalse(((CheckBox) again.findViewById(R.id.cb_sound)).isChecked());
		assertTrue(((CheckBox) again.findViewById(R.id.cb_notifications)).isChecked());
		// The label is formatted from the kept progress, 12 here.
		assertEquals(again.getString(R.string.set_distance, 12), ((TextView) again.findViewById(R.id.tv_distance)).getText().toString());
		assertEquals(tone, SessionInfo.getSoundUri());
	}

	@Test
	public void theQuietIntervalTurnsNotificationsOffAndOn() throws Exception {
		signIn("34", "622000002");
		ChangeSettings settings = openMenuItem(Robolectric.buildActivity(MessagesGrouped.class).setup().get(), R.id.settings, ChangeSettings.class);
		// Checking the interval schedules exactly two alarms, one for each end.
		click(settings, R.id.cb_interval);
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());

		// Turned off by the user, they stay off at the end of the interval
		click(settings, R.id.cb_notifications);
		// The alarm with enable true ends the interval, but it does not override the user's own
		// off.
		fire(alarm(alarms, true));
		assertFalse(SessionInfo.areNotificationsEnabled());

		click(settings, R.id.cb_notifications);
		// The start alarm turns notifications off; the end alarm then turns them on because the
		// user left them on.
		fire(alarm(alarms, false));
		assertFalse(SessionInfo.areNotificationsEnabled());
		fire(alarm(alarms, true));
		assertTrue(SessionInfo.areNotificationsEnabled());

		// Unchecking the interval cancels both alarms.
		click(settings, R.id.cb_interval);
		assertEquals(0, alarms().size());
	}

	@Test
	public void bootSetsTheAlarmsAgainOnlyWithASession() {
		// With no session the boot receiver schedules nothing, even though an interval is saved.
		SessionInfo.saveInterval(Calendar.getInstance(), Calendar.getInstance());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is handled on the main looper, which must be idled before the alarms are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, alarms().size());

		signIn("34", "622000003");
		SessionInfo.saveInterval(Calendar.getInstance(), Calendar.getInstance());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		// The off alarm carries ALARM_REQCODE_FROM and the on alarm ALARM_REQCODE_UNTIL.
		assertEquals(CustomApplication.ALARM_REQCODE_FROM, shadowOf(alarm(alarms, false)).getRequestCode());
		assertEquals(CustomApplication.ALARM_REQCODE_UNTIL, shadowOf(alarm(alarms, true)).getRequestCode());
	}

	/**
	 * A time already past today starts tomorrow, the other one today, whether set in ChangeSettings
	 * or again at boot.
	 */
	@Test
	public void aTimeAlreadyPastStartsTomorrow() {
		signIn("34", "622000004");
		ChangeSettings settings = openMenuItem(Robolectric.buildActivity(MessagesGrouped.class).setup().get(), R.id.settings, ChangeSettings.class);
		// now is taken before the times are picked, so every alarm must fall after it.
		long now = System.currentTimeMillis();
		Calendar past = Calendar.getInstance(), soon = Calendar.getInstance();
		// Two minutes on either side of now puts the two times on opposite sides of it. At 10:00,
		// "from" is 09:58 and must move to tomorrow, while "until" is 10:02 and stays today.
		past.add(Calendar.MINUTE, -2);
		soon.add(Calendar.MINUTE, 2);
		pick(settings, R.id.btn_from, past);
		pick(settings, R.id.btn_until, soon);
		click(settings, R.id.cb_interval);
		assertNextOccurrence(alarms(), now, past, soon);
		// The boot receiver sets the alarms again from the saved interval; they must pass the same
		// check.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNextOccurrence(alarms(), now, past, soon);
	}

	/**
	 * Each alarm is matched to its expected time by its enable extra: true means until, false
	 * means from. The trigger must lie after now and within a day of it, at the expected hour and
	 * minute. With now at 10:00 and from at 09:58, only tomorrow's 09:58 passes, because today's
	 * is not after now.
	 */
	private void assertNextOccurrence(List<ScheduledAlarm> alarms, long now, Calendar from, Calendar until) {
		assertEquals(2, alarms.size());
		for (ScheduledAlarm a : alarms) {
			Calendar want = shadowOf(a.operation).getSavedIntent().getBooleanExtra("enable", false) ? until : from;
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(a.triggerAtTime);
			assertTrue(a.triggerAtTime > now && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
			assertEquals(want.get(Calendar.HOUR_OF_DAY), at.get(Calendar.HOUR_OF_DAY));
			assertEquals(want.get(Calendar.MINUTE), at.get(Calendar.MINUTE));
		}
	}

	private void pick(Activity screen, int button, Calendar time) {
		click(screen, button);
		// The button opens a TimePickerDialog, taken here as the latest dialog.
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		// The time is only set through the positive button.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void fire(PendingIntent alarm) throws PendingIntent.CanceledException {
		alarm.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * The default passed to getBooleanExtra is !enable, so an intent with no extra never matches
	 * either search.
	 */
	private static PendingIntent alarm(List<ScheduledAlarm> alarms, boolean enable) {
		for (ScheduledAlarm a : alarms)
			if (shadowOf(a.operation).getSavedIntent().getBooleanExtra("enable", !enable) == enable)
				return a.operation;
		throw new AssertionError("no alarm with enable " + enable);
	}
}
