package com.privenex.snotify.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.android.gcm.GCMRegistrar;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.R;
import com.privenex.snotify.RetryManager;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;

import java.util.Calendar;
import java.util.Map;

/**
 * Screen for the settings kept in SessionInfo: notifications, vibration, sound and its tone, the
 * quiet interval and the distance for nearby messages. Each change is saved at once, and the
 * screen returns no result.
 */
public class ChangeSettings extends ActionBarActivity {
	
	/**
	 * Highest distance the seek bar offers, in km. 0 means no distance is sent, so the server
	 * uses its own.
	 */
	private static final int MAX_DISTANCE = 50;
	
	private Context ctx;
	private CheckBox cb_notifications, cb_vibration, cb_sound, cb_interval;
	private Button btn_ringtone, btn_from, btn_until;
	private TextView tv_distance;
	private SeekBar sb_distance;
	
	// Times shown on the buttons; they are saved only while the interval is on.
	private int fromHour = 22, fromMinute = 0, untilHour = 8, untilMinute = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_settings);
		ctx = this;
		
		Utils.addTitle(this);
		
		cb_notifications = (CheckBox) findViewById(R.id.cb_notifications);
		cb_vibration = (CheckBox) findViewById(R.id.cb_vibration);
		cb_sound = (CheckBox) findViewById(R.id.cb_sound);
		btn_ringtone = (Button) findViewById(R.id.btn_ringtone);
		cb_interval = (CheckBox) findViewById(R.id.cb_interval);
		btn_from = (Button) findViewById(R.id.btn_from);
		btn_until = (Button) findViewById(R.id.btn_until);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		sb_distance = (SeekBar) findViewById(R.id.sb_distance);
		
		// States are set before the listeners, so showing them saves nothing.
		cb_notifications.setChecked(SessionInfo.areNotificationsEnabled());
		cb_vibration.setChecked(SessionInfo.isVibrationEnabled());
		cb_sound.setChecked(SessionInfo.isSoundEnabled());
		btn_ringtone.setEnabled(cb_sound.isChecked());
		
		Map<String, Calendar> interval = SessionInfo.getInterval();
		if (interval != null) {
			fromHour = interval.get("from").get(Calendar.HOUR_OF_DAY);
			fromMinute = interval.get("from").get(Calendar.MINUTE);
			untilHour = interval.get("until").get(Calendar.HOUR_OF_DAY);
			untilMinute = interval.get("until").get(Calendar.MINUTE);
		}
		cb_interval.setChecked(interval != null);
		showTimes();
		
		sb_distance.setMax(MAX_DISTANCE);
		sb_distance.setProgress(Math.round(SessionInfo.getDistance()));
		showDistance(sb_distance.getProgress());
		
		cb_notifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SessionInfo.enableNotifications();
					RetryManager.registerNotifications(ctx);
				} else {
					SessionInfo.disableNotifications();
					GCMRegistrar.unregister(ctx);
				}
			}
		});
		
		cb_vibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					SessionInfo.enableVibration();
				else
					SessionInfo.disableVibration();
			}
		});
		
		cb_sound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked)
					SessionInfo.enableSounds();
				else
					SessionInfo.disableSounds();
				btn_ringtone.setEnabled(isChecked);
			}
		});
		
		btn_ringtone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				i.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, SessionInfo.getSoundUri());
				startActivityForResult(i, CustomApplication.SOUND_PICKER_SCREEN_REQCODE);
			}
		});
		
		cb_interval.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					saveInterval();
				} else {
					SessionInfo.removeInterval();
					cancelAlarm(CustomApplication.ALARM_REQCODE_FROM);
					cancelAlarm(CustomApplication.ALARM_REQCODE_UNTIL);
				}
			}
		});
		
		btn_from.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						fromHour = hourOfDay;
						fromMinute = minute;
						timeChanged();
					}
				}, fromHour, fromMinute, true).show();
			}
		});
		
		btn_until.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
						untilHour = hourOfDay;
						untilMinute = minute;
						timeChanged();
					}
				}, untilHour, untilMinute, true).show();
			}
		});
		
		sb_distance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				SessionInfo.changeDistance(progress);
				showDistance(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == CustomApplication.SOUND_PICKER_SCREEN_REQCODE && resultCode == RESULT_OK) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// Null is the silent choice, which the picker is asked not to offer.
			if (uri != null)
				SessionInfo.setSoundUri(uri);
		}
	}
	
	private void timeChanged() {
		showTimes();
		if (cb_interval.isChecked())
			saveInterval();
	}
	
	/**
	 * Saves the interval and sets both alarms with OnBootReceiver's addAlarm, as at boot:
	 * notifications go off at "from" and on again at "until". An alarm set again replaces the one
	 * before, since its PendingIntent is the same.
	 */
	private void saveInterval() {
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, fromHour);
		from.set(Calendar.MINUTE, fromMinute);
		Calendar until = Calendar.getInstance();
		until.set(Calendar.HOUR_OF_DAY, untilHour);
		until.set(Calendar.MINUTE, untilMinute);
		SessionInfo.saveInterval(from, until);
		
		Map<String, Calendar> interval = SessionInfo.getInterval();
		OnBootReceiver.addAlarm(ctx, interval.get("from"), false, CustomApplication.ALARM_REQCODE_FROM);
		OnBootReceiver.addAlarm(ctx, interval.get("until"), true, CustomApplication.ALARM_REQCODE_UNTIL);
	}
	
	/**
	 * The extra is left out: it does not count when PendingIntents are matched.
	 */
	private void cancelAlarm(int req_code) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, req_code, new Intent(ctx, OneShotAlarm.class), 0);
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pendingIntent);
	}
	
	private void showTimes() {
		btn_from.setText(getString(R.string.set_from, String.format("%02d:%02d", fromHour, fromMinute)));
		btn_until.setText(getString(R.string.set_until, String.format("%02d:%02d", untilHour, untilMinute)));
	}
	
	private void showDistance(int km) {
		if (km == 0)
			tv_distance.setText(R.string.set_distance_default);
		else
			tv_distance.setText(getString(R.string.set_distance, km));
	}
}
