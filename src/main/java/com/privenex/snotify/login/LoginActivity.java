/*
 * Login screen where the user enters a mobile number, a country prefix from the spinner and an SMS
 * code. Login takes two requests: sendCode trades prefix, mobile and code for a hash code, then
 * login(hash) fetches the User. On success the hash, prefix and user are stored in SessionInfo,
 * notifications are registered, missed messages are fetched and the grouped message list opens. A
 * single CustomDialog shows progress (type 2) or messages whose OK retries the login and whose
 * cancel opens registration. When both "phone" and "prefix" intent extras are given, they
 * preselect the country and show the SMS-code hint.
 */
package com.privenex.snotify.login;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.RetryManager;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.CheckNewMessages;
import com.privenex.snotify.customElements.ResizableImageView;
import com.privenex.snotify.customObjects.Country;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.UserRequests;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends Activity {
	private Button btn_login;
	private Context ctx;
	private ResizableImageView iv_logo;

	private EditText et_code;
	private TextView tv_resend_code;
	private EditText et_mobile;
	private LinearLayout ll_left, ll_right;
	private Typeface tf_reg, tf_black;
	private TextView tv_new_user;
	private TextView tv_conditions;
	private Spinner spinner;

	/**
	 * Set by the last successful mobile-number check; login and resendCode send it.
	 */
	private String mobile;

	private String code;
	/**
	 * phone and prefix come only from the intent extras and stay null without them.
	 */
	private String phone;
	private String prefix;

	private TextView tv_sms_code;

	private static String TAG = "LoginActivity";

	/**
	 * One dialog is shared by all requests; showDialog creates it on first use, and onDestroy
	 * dismisses and clears it.
	 */
	private CustomDialog dlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ctx = this;

		tf_reg = Typeface.createFromAsset(getAssets(), "ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(getAssets(), "ProximaNova-Bold.otf");
		et_mobile = (EditText) findViewById(R.id.et_mobile);
		et_code = (EditText) findViewById(R.id.et_code);
		tv_resend_code = (TextView) findViewById(R.id.tv_resend_code);
		iv_logo = (ResizableImageView) findViewById(R.id.iv_logo);
		ll_left = (LinearLayout) findViewById(R.id.ll_left);
		ll_right = (LinearLayout) findViewById(R.id.ll_right);

		iv_logo.setImageResource(R.drawable.icon_red);

		et_mobile.setTypeface(tf_reg);
		et_code.setTypeface(tf_reg);

		et_mobile.setText(phone);

		// Both extras must be present; only then is the SMS-code hint looked up and shown.
		if (getIntent().hasExtra("phone") && getIntent().hasExtra("prefix")) {
			this.phone = getIntent().getExtras().getString("phone");
			this.prefix = getIntent().getExtras().getString("prefix");

			tv_sms_code = (TextView) findViewById(R.id.tv_sms_code);

			tv_sms_code.setTypeface(tf_reg);
			tv_sms_code.setVisibility(View.VISIBLE);
		}

		if (Utils.isValidString(phone) && Utils.isValidString(prefix)) {
			et_mobile.setText(phone);
		}

		btn_login = (Button) findViewById(R.id.login_btn);
		btn_login.setTypeface(tf_black);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				// Clearing first keeps a value from an earlier press from surviving a failed
				// check. Both fields are always checked, so each invalid field gets its own error
				// mark.
				mobile = null;
				code = null;
				// 3 = telefono, 1 = texto
				mobile = checkEditText(3, et_mobile, R.string.err_enter_mobile, R.string.err_wrong_mobile);
				code = checkEditText(1, et_code, R.string.err_enter_code, R.string.err_wrong_code);

				if ((mobile != null) && (code != null)) {
					login();
				}
				else {
					// Focus returns to the mobile field on any failure, even when only the code is
					// wrong.
					et_mobile.requestFocus();
				}
			}
		});

		tv_new_user = (TextView) findViewById(R.id.tv_new_user);
		tv_new_user.setTypeface(tf_black);
		tv_new_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				launchRegister();
			}
		});

		tv_resend_code = (TextView) findViewById(R.id.tv_resend_code);
		tv_resend_code.setTypeface(tf_black);
		tv_resend_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {

				mobile = null;
				// Resending needs only the mobile number, not the SMS code.
				mobile = checkEditText(3, et_mobile, R.string.err_enter_mobile, R.string.err_wrong_mobile);

				if (mobile != null) {
					resendCode();
				}
			}
		});

		tv_conditions = (TextView) findViewById(R.id.tv_conditions);
		tv_conditions.setTypeface(tf_black);
		tv_conditions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.terms.example"));
				startActivity(browserIntent);
			}
		});

		// Runs after phone and prefix are read, because the spinner's preselection depends on
		// them.
		createSpinner();
	}

	/**
	 * Analiza un campo segun el parametro type (1 texto, 3 telefono, 32
	 * email). Si el campo esta vacio o no es valido se muestra el error
	 * correspondiente.
	 * 
	 * @param type
	 *            tipo de comprobacion: 1, 3 o 32
	 * @param et
	 *            Campo a analizar
	 * @param error_empty
	 *            id msg error vacío
	 * @param error_not_valid
	 *            id del msg error si no es valido
	 * @return Valor del campo si es válido o null si no lo es
	 */
	private String checkEditText(int type, EditText et, int error_empty, int error_not_valid) {
		// Any type other than 1, 3 or 32 matches no case and is always reported with
		// error_not_valid. The returned value is trimmed: with type 3 and text " 600 ", a phone
		// that isValidPhone accepts comes back as "600".
		String result = null;
		if (et.getText().toString().trim().equals("")) {
			et.setError(this.ctx.getText(error_empty));
		}
		else {
			switch (type) {
			case 1:
				Logger.v(TAG, "string checked");
				if (Utils.isValidString(et.getText().toString().trim())) {
					result = et.getText().toString().trim();
					return result;
				}
				break;
			case 3:
				Logger.v(TAG, "phone checked");
				if (Utils.isValidPhone(et.getText().toString().trim())) {
					result = et.getText().toString().trim();
					return result;
				}
				break;
			case 32:
				Logger.v(TAG, "email checked");
				if (Utils.isValidEmail(et.getText().toString().trim())) {
					result = et.getText().toString().trim();
					return result;
				}
				break;
			}
			et.setError(this.ctx.getText(error_not_valid));
		}

		return result;
	}

	private void login() {
		showDialog(2, "");
		// The prefix sent is the code of the Country currently selected in the spinner.
		UserRequests.sendCode(((Country) spinner.getSelectedItem()).getCode(), mobile, code, new RequestListener<String>() {
			@Override
			public void onComplete(CustomResponse<String> response) {
				// Back on the progress dialog has closed the screen: a later answer is dropped.
				if (isFinishing()) return;
				// The content of the sendCode response is the hash code used by the second step.
				login(response.getContent());
			}

			@Override
			public void onError(CustomError error) {
				// A type-1 dialog is shown; its OK runs login() again from the first step, and its
				// cancel opens registration.
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}
		});
	}

	private void login(final String hashcode) {
		showDialog(2, ctx.getResources().getString(R.string.msg_wait));
		// The prefix is read from the spinner again, so the selection at this moment is what gets
		// stored in the session.
		final String prefix = ((Country) spinner.getSelectedItem()).getCode();
		UserRequests.login(prefix, hashcode, mobile, new RequestListener<User>() {
			@Override
			public void onComplete(CustomResponse<User> response) {
				if (isFinishing()) return;
				// The session must be filled before downloadMessages runs, because it reads the
				// user stored here.
				SessionInfo.setHashCode(hashcode);
				SessionInfo.setPrefix(prefix);

				SessionInfo.setUser(response.getContent());

				SessionInfo.setDefaultSoundUri();
				registerNotifications();
				downloadMessages();

				// The dialog is dismissed before the activity finishes.
				if (dlg != null)
					dlg.dismiss();

				startMainActivity();
			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}
		});
	}

	/**
	 * Unlike the launch screen, this runs whatever the session's notification setting is, and a
	 * server error schedules a later retry through RetryManager.
	 */
	private void registerNotifications() {
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(ctx);

		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(ctx);

		// Get GCM registration id
		final String regId = GCMRegistrar.getRegistrationId(ctx);

		// Check if regid already presents
		if (regId.equals("")) {
			// Register with GCM
			Logger.i(TAG, "Registering on GCM...");
			GCMRegistrar.register(ctx, ConnectionConfig.getSenderId());

		}

		else {
			// Device is already registered on GCM Server
			Logger.w(TAG, "Device already registered...");
			Logger.i(TAG, "RegistrationID present");
			UserRequests.registerNotifications(regId, new RequestListener() {
				@Override
				public void onComplete(CustomResponse response) {
					Logger.i(TAG, "Notifications active");
				}

				@Override
				public void onError(CustomError error) {
					Logger.i(TAG, "Error registering notifications, retry later");
					RetryManager.retryLater(ctx);
				}
			});
		}
	}

	private void downloadMessages() {
		// A last-received value of 0 skips the restore; otherwise that timestamp becomes the
		// TIMESTAMP search field. The results go to CheckNewMessages, and errors are ignored.
		if (SessionInfo.getUser().getLastReceivedMessage() != 0) {

			Map<MessagesRequests.SearchFields, String> map = new HashMap<MessagesRequests.SearchFields, String>();
			map.put(MessagesRequests.SearchFields.TIMESTAMP, String.valueOf(SessionInfo.getUser().getLastReceivedMessage()));
			MessagesRequests.restoreMessages(map, new RequestListener<ArrayList<Message>>() {
				@Override
				public void onComplete(CustomResponse<ArrayList<Message>> response) {
					new CheckNewMessages(response.getContent(), ctx).execute();
				}

				@Override
				public void onError(CustomError error) {

				}
			});
		}
	}

	private void resendCode() {
		showDialog(2, "");
		UserRequests.resendCode(((Country) spinner.getSelectedItem()).getCode(), mobile, new RequestListener() {
			@Override
			public void onComplete(CustomResponse response) {
				// The confirmation uses the same type-1 dialog, with the OK and cancel actions
				// that showDialog sets for it.
				showDialog(1, ctx.getResources().getString(R.string.msg_info_sms_resend));
			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}
		});
	}

	private void startMainActivity() {
		Intent i = new Intent(this, MessagesGrouped.class);
		startActivity(i);
		this.finish();
	}

	private void launchRegister() {
		Intent i = new Intent(this, RegisterActivity.class);
		startActivity(i);
		this.finish();
	}

	private void createSpinner() {
		spinner = (Spinner) findViewById(R.id.et_code_spinner);

		ArrayList<Country> myData = Utils.getPrefixesMap();

		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(this.ctx, R.layout.spinner_cell, myData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);

		// With both extras valid the matching prefix is selected; otherwise the device's country
		// is matched with Country.equals. The loops do not stop at a match, so the last matching
		// entry wins.
		if (Utils.isValidString(this.prefix) && Utils.isValidString(this.phone)) {
			for (int i = 0; i < myData.size(); i++) {
				if (this.prefix.equals(myData.get(i).getCode())) {
					spinner.setSelection(i);
				}
			}
		}
		else {
			Country c = Utils.getDeviceCountry();
			if (c != null) {
				for (int i = 0; i < myData.size(); i++) {
					if (c.equals(myData.get(i))) {
						spinner.setSelection(i);
					}
				}
			}
		}

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int itemPosition, long id) {

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Each call replaces the key listener. By default back only dismisses the dialog, but type 2
	 * swaps in a listener that also finishes the activity. Every other type sets OK to dismiss and
	 * retry login, and cancel to dismiss and open registration. Both listeners return true, so
	 * every key event is consumed while the dialog has focus.
	 */
	private void showDialog(int dlgtype, String msg) {

		if (dlg == null)
			dlg = new CustomDialog(ctx);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
				if (keyCode == KeyEvent.KEYCODE_BACK) dlg.dismiss();
				return true;
			}
		});
		switch (dlgtype) {
		// 2 = dialogo de progreso
		case 2:
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						finish();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;
		default:
			dlg.setOkButtonCustomClick(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dlg != null) dlg.dismiss();
					login();
				}
			});
			dlg.setCancelButtonCustomClick(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (dlg != null) dlg.dismiss();
					launchRegister();
				}
			});
			break;
		}
		dlg.showGVDialog(dlgtype, msg);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing on destroy keeps the dialog's window from outliving the activity.
		if (this.dlg != null)
			this.dlg.dismiss();
		this.dlg = null;

	}

	/**
	 * Android calls this only when the activity handles configuration changes itself instead of
	 * being recreated; the side panels are shown only in landscape.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ll_left.setVisibility(View.VISIBLE);
			ll_right.setVisibility(View.VISIBLE);
		}
		else {
			ll_left.setVisibility(View.GONE);
			ll_right.setVisibility(View.GONE);
		}

	}

}
