/*
 * A title-less dialog with a transparent window background that shows an attachment's name and
 * size and, for one type, download and share buttons. The constructor inflates
 * R.layout.attachment_dialog, finds its views and applies two asset fonts. Callers then set the
 * texts and button listeners and open the dialog with showGVDialog, which calls restore through
 * setType and shows the dialog on the activity's UI thread.
 */
package com.privenex.snotify;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AttachmentDialog extends Dialog implements
		DialogInterface, View.OnClickListener {

	LinearLayout mLayout = null;
	LinearLayout btnLayout = null;

	View decorView = null;

	Context mContext;
	private Activity mActivity;
	private Typeface tf_reg, tf_black;
	private Button btn_preview, btn_download, btn_share;
	private TextView tv_doc_name, tv_doc_size, tv_message;
	private LinearLayout ll_file;

	public AttachmentDialog(Context context) {
		super(context);
		mContext = context;
		// The context must be an Activity: the cast fails otherwise, and showGVDialog uses it to
		// reach the UI thread.
		mActivity = (Activity) context;
        tf_reg = Typeface.createFromAsset(mContext.getAssets(),
                "ProximaNova-Regular.otf");
        tf_black = Typeface.createFromAsset(mContext.getAssets(),
                "ProximaNova-Bold.otf");

		// Remove dialog title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The no-title request comes before setContentView because window features must be
		// requested before content is added.
		setContentView(R.layout.attachment_dialog);

		decorView = getWindow().getDecorView();
		decorView.setBackgroundResource(android.R.color.transparent);

		mLayout = (LinearLayout) findViewById(R.id.gv_dialog_layout_id);
		btn_preview = (Button) findViewById(R.id.btn_preview);
		btn_download = (Button) findViewById(R.id.btn_download);
		btn_share = (Button) findViewById(R.id.btn_share);

		tv_doc_name = (TextView) findViewById(R.id.tv_doc_name);
		tv_doc_size = (TextView) findViewById(R.id.tv_doc_size);
		tv_message = (TextView) findViewById(R.id.tv_message);
		ll_file = (LinearLayout) findViewById(R.id.ll_file);
        
		tv_doc_name.setTypeface(tf_black);
		tv_doc_size.setTypeface(tf_reg);
		tv_message.setTypeface(tf_reg);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Hides name and size and blocks back-press cancel, so each setType starts from that baseline;
	 * download and share button visibility is left as it is.
	 */
	public void restore() {
		hideDocName();
		hideDocSize();
		this.setCancelable(false);

	}

	@SuppressLint("ResourceAsColor")
	public void setType(int type) {
		restore();
		switch (type) {
		case 1:
			showDocName();
			showDocSize();
			this.setCancelable(true);
			break;
		case 2:
			showDocName();
			showDocSize();
			showBtnDownload();
			showBtnShare();
			this.setCancelable(true);
			break;
		}
	}

	/**
	 * No listener is set on this button elsewhere in the class, so clicks do nothing until this is
	 * called.
	 */
	public void setDownloadButtonCustomClick(View.OnClickListener custom_action) {
		btn_download.setOnClickListener(custom_action);
	}

	public void setShareButtonCustomClick(View.OnClickListener custom_action) {
		btn_share.setOnClickListener(custom_action);
	}

	public void showBtnDownload() {
		btn_download.setVisibility(View.VISIBLE);
	}

	public void showBtnShare() {
		btn_share.setVisibility(View.VISIBLE);
	}

	public void hideDocName() {
		tv_doc_name.setVisibility(View.GONE);
	}

	public void showDocName() {
		tv_doc_name.setVisibility(View.VISIBLE);
	}

	public void hideDocSize() {
		tv_doc_size.setVisibility(View.GONE);
	}

	public void showDocSize() {
		tv_doc_size.setVisibility(View.VISIBLE);
	}

	public void setDocSizeText(String size) {
		tv_doc_size.setText(size);
	}

	public void setDocNameText(String name) {
		tv_doc_name.setText(name);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * The block is posted to the activity's UI thread, so this may be called from a background
	 * thread; on the UI thread, runOnUiThread runs the block at once.
	 */
	public void showGVDialog(final int dialogId) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				setType(dialogId);
				show();
			}
		});
	}

	@Override
	public void onClick(View v) {
	}
}
