/*
 * A reusable title-less dialog that turns on its message, edit field, OK and cancel buttons and
 * spinning loading image according to a numeric type. Each showGVDialog call posts to the
 * activity's UI thread. There, restore hides every part and clears the text and the retry
 * callback. Next, setType reveals the parts, texts, cancel setting and default dismiss listeners
 * for that type, an optional argument replaces the message for types 1 and 11, and type 2 starts
 * the loading animation before the dialog shows. Callers attach real actions through the custom
 * click setters and read input with getEditTextString.
 */
package com.privenex.snotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

public class CustomDialog extends Dialog implements
		DialogInterface, View.OnClickListener {

	LinearLayout mLayout = null;
	LinearLayout pbLayout = null;
	LinearLayout btnLayout = null;
	TextView mMessage = null;
	TextView mProgressMessage = null;

	View decorView = null;

	Context mContext;
	private Activity mActivity;
	private Typeface tf_reg, tf_black;
	Button okButton;
	Button cancelButton;
	EditText editText;
	private ImageView loadingImage;
	private Animation animation;
	
	private Callable<Void> retryCall;

	public CustomDialog(Context context) {
		super(context);
		mContext = context;
		// The context must be an Activity: the cast fails otherwise, and showGVDialog relies on it
		// for runOnUiThread and isFinishing.
		mActivity = (Activity) context;
        tf_reg = Typeface.createFromAsset(context.getAssets(),
                "ProximaNova-Regular.otf");
        tf_black = Typeface.createFromAsset(context.getAssets(),
                "ProximaNova-Bold.otf");

		// Remove dialog title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custom_dialog);

		decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);

		mLayout = (LinearLayout) findViewById(R.id.gv_dialog_layout_id);
		pbLayout = (LinearLayout) findViewById(R.id.layoutProgressBar);
		btnLayout = (LinearLayout) findViewById(R.id.buttonsLayout);
		mMessage = (TextView) findViewById(R.id.textViewMessage);
		mProgressMessage = (TextView) findViewById(R.id.textViewProgressMessage);

		okButton = (Button) findViewById(R.id.ok_button);
		// The dialog is the first listener for both buttons, and its onClick only dismisses;
		// setType and the custom setters can replace it later.
		okButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(this);

		editText = (EditText) findViewById(R.id.edittext_generic);
		

		loadingImage = (ImageView) findViewById(R.id.loading);
        
		mMessage.setTypeface(tf_reg);
		editText.setTypeface(tf_reg);
		cancelButton.setTypeface(tf_black);
		okButton.setTypeface(tf_black);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Views left without text are hidden before the first showing so they take no space;
		// Dialog runs onCreate once, when it is first shown.
		if (mProgressMessage.getText().length() == 0)
			mProgressMessage.setVisibility(View.GONE);

		if (mMessage.getText().length() == 0)
			mMessage.setVisibility(View.GONE);

		super.onCreate(savedInstanceState);
	}

	/**
	 * Resets every optional part so a reused dialog keeps nothing from the previous type. Button
	 * listeners are not reset, so the last one set stays until a later type or a caller replaces
	 * it.
	 */
	public void restore() {

		mProgressMessage.setVisibility(View.GONE);
		mLayout.setBackgroundResource(R.drawable.dialog_background);
		hideEditText();
		hideLoadingImage();
		// The animation field is only set by showLoadingImage, so before any loading dialog there
		// is nothing to clear.
		if (animation != null)
			loadingImage.clearAnimation();
		cleanEditText();
		hideMessage();
		hideProgressBar();
		hideOkButton();
		hideCancelButton();
		// The baseline is no cancel; each type that sets it to true allows dismissing with the
		// back key.
		this.setCancelable(false);
		removeRetryCall();

	}

	@SuppressLint("ResourceAsColor")
	public void setType(int type) {
		restore();
		switch (type) {
		case 1:
			setOkButtonText(mContext.getText(R.string.dlg_ok));
			okButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			// Type 1 starts with an empty but visible message, which showGVDialog fills from its
			// argument when one is given.
			setMessage("");
			showMessage();
			break;
		case 2:
			// The loading type swaps the background drawable for a plain color and shows only the
			// image; startAnimation starts the spin later.
			mLayout.setBackgroundColor(mContext.getResources().getColor(
					R.color.dialog_loading_bg));
			showLoadingImage();
			this.setCancelable(false);
			break;
		case 3:
			setMessage(mContext.getText(R.string.dlg_enter_mobile_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_send));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_send));
			editText.setVisibility(View.VISIBLE);
			setEditTextHint(String.valueOf(mContext.getText(R.string.dlg_enter_mobile_hint)));
			break;
		case 4:
			setMessage(mContext.getText(R.string.dlg_confirm_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_confirm));
			setOkButtonText(mContext.getText(R.string.dlg_accept));
			break;
		// Type 5 sets no message, so a caller must call setMessage after setType for any text to
		// show.
		case 5:
			setOkButtonText(mContext.getText(R.string.dlg_accept));
			setCancelButtonText(mContext.getText(R.string.dlg_cancel));
			this.setCancelable(false);
			break;
		case 6:
			setMessage(mContext.getText(R.string.dlg_subscribe_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_not_now));
			setOkButtonText(mContext.getText(R.string.dlg_subscribe));
			break;
		case 7:
			setMessage(mContext.getText(R.string.dlg_qr_subscribe_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_not_now));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_subscribe));
			break;
		case 8:
			setMessage(mContext.getText(R.string.dlg_edit_name_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_edit));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_save));
			editText.setVisibility(View.VISIBLE);
			setEditTextHint(String.valueOf(mContext
					.getText(R.string.dlg_edit_name_hint)));
			break;
		case 9:
			setMessage(mContext.getText(R.string.dlg_edit_surname_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_edit));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_save));
			editText.setVisibility(View.VISIBLE);
			setEditTextHint(String.valueOf(mContext
					.getText(R.string.dlg_edit_surname_hint)));
			break;
		case 10:
			setMessage(mContext.getText(R.string.dlg_edit_email_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_edit));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_save));
			editText.setVisibility(View.VISIBLE);
			setEditTextHint(String.valueOf(mContext
					.getText(R.string.dlg_edit_email_hint)));
			break;
		// Type 11 has no fixed message; showGVDialog sets one from its argument, and the OK action
		// comes from the caller's listener.
		case 11:
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_close));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_retry));
			break;
		case 12:
			setMessage(mContext.getText(R.string.dlg_enter_code_msg));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_cancel_send));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_send));
			editText.setVisibility(View.VISIBLE);
			setEditTextHint(String.valueOf(mContext
					.getText(R.string.dlg_enter_code_hint)));
			break;
		case 13:
			setMessage(mContext.getText(R.string.dlg_confirm_delete_message));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_no));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_yes));
			break;
		case 14:
			setOkButtonText(mContext.getText(R.string.dlg_ok));
			this.setCancelable(false);
			setMessage(mContext.getText(R.string.dlg_user_exists_msg));
			break;
		case 15:
			setMessage(mContext.getText(R.string.dlg_confirm_delete_groups));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_no));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_yes));
			break;
		case 16:
			setMessage(mContext.getText(R.string.dlg_confirm_delete_all));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_no));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_yes));
			break;
		case 17:
			setMessage(mContext.getText(R.string.dlg_confirm_unsubscribe));
			this.setCancelable(true);
			setCancelButtonText(mContext.getText(R.string.dlg_no));
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isShowing()) {
						dismiss();
					}
				}
			});
			setOkButtonText(mContext.getText(R.string.dlg_yes));
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Both branches dismiss, and this only runs while the constructor's listeners are still in
		// place.
		if (v == okButton) {
			dismiss();
		}

		if (v == cancelButton) {
			dismiss();
		}

	}

	private void removeRetryCall() {
		retryCall = null;
	}

	public void setOkButtonCustomClick(View.OnClickListener custom_action) {
		okButton.setOnClickListener(custom_action);
	}

	public void setCancelButtonCustomClick(View.OnClickListener custom_action) {
		cancelButton.setOnClickListener(custom_action);
	}

	/**
	 * Also makes the message visible and lets long text scroll inside the view.
	 */
	public void setMessage(CharSequence text) {
		mMessage.setVisibility(View.VISIBLE);
		mMessage.setText(text);
		mMessage.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	public void setOkButtonText(CharSequence text) {
		okButton.setVisibility(View.VISIBLE);
		okButton.setText(text);
	}

	public void setCancelButtonText(CharSequence text) {
		cancelButton.setVisibility(View.VISIBLE);
		cancelButton.setText(text);
	}

	public void setEditTextHint(String text) {
		editText.setVisibility(View.VISIBLE);
		editText.setHint(text);
	}

	public void setEditTextError(String errorMsg) {
		editText.setError(errorMsg);
	}

	public void hideEditText() {
		editText.setVisibility(View.GONE);
	}

	/**
	 * Returns the raw text with no trimming; restore empties the field through cleanEditText.
	 */
	public String getEditTextString() {
		return editText.getText().toString();
	}

	public void cleanEditText() {
		editText.setText("");
	}

	public void hideOkButton() {
		okButton.setVisibility(View.GONE);
	}

	public void hideCancelButton() {
		cancelButton.setVisibility(View.GONE);
	}

	public void hideProgressBar() {
		pbLayout.setVisibility(View.GONE);
	}

	public void hideLoadingImage() {
		loadingImage.setVisibility(View.GONE);
	}

	/**
	 * Loads a new animation on each call but does not start it; startAnimation must follow, as
	 * showGVDialog does for type 2.
	 */
	public void showLoadingImage() {
		animation = AnimationUtils.loadAnimation(mContext,
				R.anim.loading_rotate);
		loadingImage.setVisibility(View.VISIBLE);
	}

	/**
	 * Depends on showLoadingImage having loaded the animation first.
	 */
	public void startAnimation() {
		loadingImage.startAnimation(animation);

	}

	public void showMessage() {
		mMessage.setVisibility(View.VISIBLE);
	}

	public void hideMessage() {
		mMessage.setVisibility(View.GONE);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	public void showGVDialog(final int dialogId, final String arg) {
		// When the activity is null or finishing, nothing is posted and the dialog stays hidden.
		if (mActivity != null && !mActivity.isFinishing()) {
			mActivity.runOnUiThread(new Runnable() {
				public void run() {

					// setType resets everything first, so the argument applied below for types 1
					// and 11 overrides the type's message, while a null argument keeps it.
					setType(dialogId);
					switch (dialogId) {
					case 1:
						if (arg != null) {
							setMessage(arg);
						}

						break;
					case 2:
						startAnimation();
						break;

					case 11:
						if (arg != null) {
							setMessage(arg);
						}
						break;
					}
					show();
				}
			});
		}
	}
}
