/*
 * Runs the sign-up screen. It checks the mobile and email fields and then shows a terms dialog.
 * Confirming that dialog sends the registration request with the country code picked in the
 * spinner. On success it opens the login screen with phone and prefix extras. The register button
 * handler fills the mobile, email, name and surname fields, and register and sendCode read them
 * later, so the request can only start after a press that passes validation. One CustomDialog is
 * reused for progress and error messages, and each showDialog call sets its key and button
 * listeners again.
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

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.TermsDialog;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customElements.ResizableImageView;
import com.privenex.snotify.customObjects.Country;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.server_requests.UserRequests;

import java.util.ArrayList;

public class RegisterActivity extends Activity{
	private static String TAG = "RegisterActivity";	
	private Context ctx;
	private EditText et_name, et_surname, et_mobile, et_email;
	private Button btn_register;
	private TextView tv_already_user, tv_conditions;
	private ResizableImageView iv_logo;
	private LinearLayout ll_left, ll_right;
	private Spinner spinner;
	private CustomDialog dlg;
	private TermsDialog dlg_terms;
	private Typeface tf_reg, tf_black;
	/**
	 * Written only by the register button handler. name and surname are assigned only when both
	 * mobile and email pass.
	 */
	private String mobile, email, surname, name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		
		
		ctx = this;
		// Both typefaces must be loaded before displayScreen, because it applies them to the views
		// it finds.
		tf_reg = Typeface.createFromAsset(getAssets(), "ProximaNova-Regular.otf");
		tf_black = Typeface.createFromAsset(getAssets(), "ProximaNova-Bold.otf");

		// Must follow setContentView, since displayScreen looks up views in that layout and
		// attaches the click handlers.
		displayScreen();
	}

	private void launchLogin(){
		Intent i = new Intent(this, LoginActivity.class);
		startActivity(i);
		// Finishing here means back from the login screen does not return to registration.
		finish();
	}
	
	// Returns the trimmed text when it is valid for the given type; otherwise flags the field and returns null
	private String checkEditText(int type, EditText et, int erEnter, int erWrong){
		String result = null;
		// Text that is blank after trimming gets the erEnter error and null, without running any
		// type check.
		if(et.getText().toString().trim().equals("")){
			et.setError(ctx.getText(erEnter));
		}else{
			// Type 3 is validated as a phone number, 32 as an email, and any other value as a
			// plain string.
			switch(type){
				case 3:
					Logger.v(TAG, "phone checked");
					if(Utils.isValidPhone(et.getText().toString().trim())){
						return et.getText().toString().trim();
					}
					break;

				case 32:
					Logger.v(TAG, "email checked");
					if(Utils.isValidEmail(et.getText().toString().trim())){
						return et.getText().toString().trim();
					}
					break;

				default:
					Logger.v(TAG, "string checked");
					if(Utils.isValidString(et.getText().toString().trim())){
						return et.getText().toString().trim();
					}
					break;				
			}			
			// Reached only when the selected validator rejects non-blank text, so result is still
			// null.
			et.setError(ctx.getText(erWrong));
		}
		return result;
	}
	
	private void register(){
		// Type 2 shows the progress message; in that state the back key closes the whole activity.
		showDialog(2, ctx.getResources().getString(R.string.msg_registering));
		// The country code is read from the current spinner selection at the moment the request is
		// sent.
		UserRequests.register(((Country)spinner.getSelectedItem()).getCode(), mobile, email, name, surname, new RequestListener<User>() {
			
			@Override
			public void onComplete(CustomResponse<User> response) {
				// Back on the progress dialog has closed the screen: a later answer is dropped.
				if (isFinishing()) return;
				Logger.v("Register User", response.getContent().toString());
				sendCode();
			}

			@Override
			public void onError(CustomError error) {
				// A 409 status shows type 14 with no text, and its OK button leads to login. Any
				// other status is turned into text by parseErrorCodes and shown as type 1.
				if(error.getStatusCode()!=409){
					showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
				}else{
					showDialog(14, "");
				}

			}
		});			
		
	}
	
	private void sendCode(){
		Intent i = new Intent(this, LoginActivity.class);
		i.putExtra("phone", mobile);
		// The prefix is read from the spinner again rather than stored, so it matches whatever is
		// selected now.
		i.putExtra("prefix", ((Country)spinner.getSelectedItem()).getCode());
		startActivity(i);
		finish();
	}
	

	private void showDialog(int dlgtype, String message) {
		if(dlg==null){
			dlg = new CustomDialog(ctx);
		}
		// The default key listener closes only the dialog on back. Returning true consumes every
		// key while the dialog is shown.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					dlg.dismiss();
				}
				return true;
			}
		});
		

		switch(dlgtype){

			case 2:
				// Replaces the default listener just set, so back during progress also finishes
				// the activity.
				dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if(keyCode==KeyEvent.KEYCODE_BACK){
							finish();
							dlg.dismiss();
						}
						return true;
					}
				});
				break;

			case 14:
				dlg.setOkButtonCustomClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						launchLogin();
					}
				});
				break;

			default:
				break;
		}
		dlg.showGVDialog(dlgtype, message);
	}
	

	private void showTerms() {
		if(dlg_terms==null){
			dlg_terms = new TermsDialog(ctx);
		}
		dlg_terms.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					dlg_terms.dismiss();
				}
				return true;
			}
		});
		

		// The request starts only from this OK button, so the user must accept the terms before
		// register runs.
		dlg_terms.setOkButtonCustomClick(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				register();
			}
		});
		dlg_terms.showGVDialog();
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
	public void onDestroy(){
		super.onDestroy();
		// Dismissing before dropping the reference keeps the dialog window from outliving the
		// activity.
		if(dlg!=null){
			dlg.dismiss();
		}
		dlg = null;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Reads the resources' current orientation rather than newConfig. Landscape shows both
	    // side panels; portrait collapses them with GONE.
	    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE){
	    	ll_left.setVisibility(View.VISIBLE);
			ll_right.setVisibility(View.VISIBLE);
	    }else{
	    	ll_left.setVisibility(View.GONE);
			ll_right.setVisibility(View.GONE);
	    }

	}
	
	public void displayScreen(){
		et_mobile = (EditText)findViewById(R.id.et_mobile);
		et_name = (EditText)findViewById(R.id.et_name);
		et_surname = (EditText)findViewById(R.id.et_surname);
		et_email = (EditText)findViewById(R.id.et_email);
		tv_already_user = (TextView)findViewById(R.id.tv_already_user);
		iv_logo = (ResizableImageView)findViewById(R.id.iv_logo);
		ll_left = (LinearLayout)findViewById(R.id.ll_left);
		ll_right = (LinearLayout)findViewById(R.id.ll_right);

		iv_logo.setImageResource(R.drawable.register_logo);
		et_mobile.setTypeface(tf_reg);
		et_name.setTypeface(tf_reg);
		et_surname.setTypeface(tf_reg);
		et_email.setTypeface(tf_reg);
		tv_already_user.setTypeface(tf_black);
		btn_register = (Button)findViewById(R.id.btn_register);
		btn_register.setTypeface(tf_black);
		btn_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mobile = null;
				email = null;

				// Both fields are checked even if the mobile fails, so both errors can appear
				// after one press.
				mobile = checkEditText(3, et_mobile, R.string.reg_err_enter_mobile, R.string.reg_err_wrong_mobile);
				email = checkEditText(32, et_email, R.string.reg_err_enter_email, R.string.reg_err_wrong_email);

				if(mobile==null || email==null){
					// Focus goes to the mobile field even when only the email failed.
					et_mobile.requestFocus();
				}else{
					// Name and surname are only trimmed, not validated, so they may be empty
					// strings.
					name = et_name.getText().toString().trim();
					surname = et_surname.getText().toString().trim();
					showTerms();
				}
				
				
			}
		});
		
		tv_already_user.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				launchLogin();
			}
		});
		
		tv_conditions = (TextView)findViewById(R.id.tv_conditions);
		tv_conditions.setTypeface(tf_black);
		tv_conditions.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the conditions page in an external browser; this does not touch the
				// registration state.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,	Uri.parse("http://www.app.example"));
				startActivity(browserIntent);
			}
		});
		createSpinner();	
	}
	
	private void createSpinner() {
		spinner = (Spinner)findViewById(R.id.spinner);
		ArrayList<Country> myData = Utils.getPrefixesMap();
		CustomSpinnerAdapter adapter = new CustomSpinnerAdapter(ctx, R.layout.country_spinner_item, myData);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		Country deviceCountry = Utils.getDeviceCountry();
		// With no device country, the spinner keeps its initial selection. The loop has no break,
		// so if several entries are equal the last one is selected.
		if(deviceCountry!=null){
			for(int i=0;i<myData.size();i++){
				if(deviceCountry.equals(myData.get(i))){
					spinner.setSelection(i);
				}
			}
		}
		// Both callbacks are empty; the chosen country is read with getSelectedItem when it is
		// needed.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    }
		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {
		    }
		});
	}
	
		
}
