/*
 * Collects a subject and a body and sends them with MessagesRequests.sendMessage to the notifier
 * named in the extras. A response that parses into a Message is stored on the device and ends the
 * screen. One CustomDialog, created lazily by showDialog, shows type 2 while the request runs and
 * type 1 with an error text on failure. onDestroy dismisses it.
 */
package com.privenex.snotify.messages;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.server_requests.MessagesRequests;

/**
 * Screen for writing a reply to a notifier. It finishes with RESULT_OK after a send the server
 * accepts and with RESULT_CANCELED on back.
 */
public class SendMessage extends ActionBarActivity 
{
	private Context ctx;
	private EditText et_subject;
	private EditText et_message;
	private TextView tv_to;
	private ImageButton btn_send;
	private CustomDialog dlg;

	private String notifierId;
	private String notifierName;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_message);
		ctx = this;
		Utils.addTitle(this);
		Typeface tf_reg = Typeface.createFromAsset(getAssets(), "ProximaNova-Regular.otf");
		Typeface tf_bold = Typeface.createFromAsset(getAssets(), "ProximaNova-Bold.otf");
		et_subject = (EditText) findViewById(R.id.et_subject);
		et_message = (EditText) findViewById(R.id.et_message);
		tv_to = (TextView) findViewById(R.id.tv_to);
		btn_send = (ImageButton) findViewById(R.id.btn_send);
		et_subject.setTypeface(tf_bold);
		et_message.setTypeface(tf_reg);
		tv_to.setTypeface(tf_reg);

		// notifierId and notifierName are read as required extras; subject is optional and only
		// fills in the field.
		notifierId = getIntent().getExtras().getString("notifierId");
		notifierName = getIntent().getExtras().getString("notifierName");
		tv_to.setText(notifierName);
		if(getIntent().getExtras().containsKey("subject"))
			et_subject.setText(getIntent().getExtras().getString("subject"));

		btn_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				sendMessage();
			}
		});
	}

	public void sendMessage()
	{
		// Dialog type 2 is shown while sending. Its back-key handler closes the screen as cancelled.
		showDialog(2, "");
		// The texts are read once, before the request. The same values go to parseMessageFromSend,
		// so the stored copy matches what was sent, even if the fields are edited meanwhile.
		final String subject = et_subject.getText().toString();
		final String message = et_message.getText().toString();
		MessagesRequests.sendMessage(subject, message, notifierId, null, new RequestListener<String>()
		{
			public void onComplete(CustomResponse<String> response) 
			{
				// A response without the new message's id counts as a failed send.
				Message msg = Message.parseMessageFromSend(response.getContent(), subject, message, notifierId, notifierName, null);
				if(msg != null)
				{
					// dlg is set to null in onDestroy, so a response that arrives after the
					// activity is destroyed skips the dismiss.
					if(dlg != null)
						dlg.dismiss();
					// The sent message is stored before leaving, so the caller's reload shows it.
					new StoreMessage(msg, ctx).execute();
					Intent intent = new Intent();
					setResult(RESULT_OK, intent);
					finish();
				}
				else
					showDialog(1, ctx.getResources().getString(R.string.error_msg_messengers));
			}

			public void onError(CustomError error) 
			{
				// A transport error shows the same text as a response that cannot be parsed.
				showDialog(1, ctx.getResources().getString(R.string.error_msg_messengers));
			}
		});
	}

	private void showDialog(int dlgtypeCustomMessage, String response)
	{
		// A single dialog is reused. Only type 2 ends the screen on back; other types just dismiss.
		// The back key is always consumed.
		if(dlg == null)
			dlg = new CustomDialog(ctx);

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK)
					dlg.dismiss();
				return true;
			}
		});

		switch (dlgtypeCustomMessage)
		{
		case 2:
			// This listener replaces the generic one set just above. Back ends the screen with
			// RESULT_CANCELED first and then closes the dialog.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if(keyCode == KeyEvent.KEYCODE_BACK)
					{
						onBackPressed();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;
		default:
			break;
		}
		// For type 2 the text is the empty string passed by sendMessage.
		dlg.showGVDialog(dlgtypeCustomMessage, response);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// The dialog is dismissed and dropped so it is not left open over a destroyed activity.
		if(dlg != null)
			dlg.dismiss();
		dlg = null;
	}

	@Override
	public void onBackPressed() 
	{
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
