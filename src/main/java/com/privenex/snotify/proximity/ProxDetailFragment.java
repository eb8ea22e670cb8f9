/*
 * Shows one proximity message on a detail screen and moves to the message before or after it. The
 * message comes from the fragment arguments, is reloaded from the local database by id, or is
 * found next to a date and id pair. Background tasks read the database and then, on the UI thread,
 * set the shared msg and pos fields and tell the host through DetailsListener. They render with
 * displayMessage, then mark the message read on the server and fetch its body when it is not
 * stored. A single CustomDialog in dlg is reused by showDialog for progress and errors, and the
 * callbacks that finish each piece of work dismiss it. Swipes on the web view only ask the host to
 * navigate; onAttach must have run first, because every path uses activity and mCallback.
 */
package com.privenex.snotify.proximity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.SaveProxMessage;
import com.privenex.snotify.customElements.ObservableToolBar;
import com.privenex.snotify.customElements.ObservableWebView;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.ProximityMessage;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.notifiers.ShowNotifier;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.NotifiersRequests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProxDetailFragment extends Fragment {

	/**
	 * Tag passed to Logger for the message dumps in the tasks and in the mark-as-read methods.
	 */
	private static String TAG = "MessageDetailFragment";

	/**
	 * Host activity, stored in onAttach. It is the Context for database adapters, dialogs, asset
	 * typefaces, the image loader and every intent started here.
	 */
	private Activity activity;
	/**
	 * The host cast to DetailsListener. Each display, server read, swipe, back press on the
	 * progress dialog and missing message is reported through it.
	 */
	private DetailsListener mCallback;

	/**
	 * One dialog, created lazily by showDialog and shared by the progress, error and save paths.
	 * onDestroy nulls it, so a later showDialog builds a fresh one.
	 */
	private CustomDialog dlg;

	// Views

	private ImageView iv_logo;
	private TextView tv_name;
	private TextView tv_date;
	/**
	 * Web view that renders the HTML body; its DiagonalTouchListener decides which swipes
	 * navigate.
	 */
	private ObservableWebView tv_message;
	private TextView tv_subject;
	private TextView tv_size;
	private TextView tv_doc_name;
	private RelativeLayout ll_attachment;
	private Button btn_attachment;
	private ProgressBar progressBar;
	private FrameLayout fl_message;
	private FrameLayout fl_flip;
	private View view;
	private ImageView iv_state;
	private ToggleButton tb_favorite;
	private ObservableToolBar toolBar;
	private LinearLayout ll_top;
	private ImageButton btn_prev;
	private ImageButton btn_next;
	private ImageView iv_prev;
	private ImageView iv_next;
	private TextView tv_prev;
	private TextView tv_next;
	private ImageButton btn_share;

	// Objects

	private SimpleDateFormat timestamp;
	/**
	 * Current message, replaced by the task results. Its unread, favorite and body fields are
	 * changed in place before it is saved or shown.
	 */
	private ProximityMessage msg;
	/**
	 * Notifier id of the current message, set in displayMessage; both the logo URL and getNotifier
	 * use it.
	 */
	private String notifier;
	private Typeface tf_reg;
	private Typeface tf_bold;

	// Fields

	private int pos;
	/**
	 * Read from the arguments. When true the message is loaded from the database and swipes can
	 * navigate; when false, the argument message is shown directly, its body is downloaded each
	 * time and the favorite toggle is shown.
	 */
	private Boolean favorites;
	/**
	 * Total number of messages, from the arguments; a next swipe is enabled only while pos + 1 is
	 * below it.
	 */
	private int query_count;
	/**
	 * While true, swipes are ignored. initViews, displayMessage and closeFullScreen reset it to
	 * false.
	 */
	private boolean fullscreen;

	/**
	 * Finds the message after or before a date and id pair in the database off the UI thread. It
	 * then shows that message, or disables the next swipe when nothing is found.
	 */
	private class getNextMessage extends AsyncTask<Void, Integer, ProximityMessage> {

		// Fields
		private int type;
		private long date;
		private String lastId;

		/**
		 * Constructor to initialize the outer class parameters
		 * 
		 * @param type
		 *            : 0 = next, 1 = previous
		 * @param lastId
		 */
		getNextMessage(int type, long date, String lastId, int position) {
			// Type 0 reads the next message and 1 the previous one. Any other value leaves the
			// result null, which onPostExecute treats as no neighbour.
			this.type = type;
			this.date = date;
			this.lastId = lastId;

		}

		@Override
		protected ProximityMessage doInBackground(Void... params) {

			DBAdapter db;
			ProximityMessage msg_aux = null;

			// A new adapter is opened and closed inside each run, so no connection outlives the
			// task.
			db = new DBAdapter(activity);
			db.open();

			switch (type) {
			case 0:
				// The date goes to the query as the decimal text of the long, for example 1500
				// becomes "1500".
				msg_aux = db.getNextProxMessage(String.valueOf(date), lastId);
				break;
			case 1:
				msg_aux = db.getPrevProxMessage(String.valueOf(date), lastId);
				break;
			}

			db.close();

			return msg_aux;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			// Show some progress
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ProximityMessage msg_aux) {

			if (msg_aux != null) {

				Logger.i(TAG, "Message aux print: " + msg_aux.toString());

				msg = msg_aux;

				Logger.i(TAG, "Message print: " + msg.toString());

				// pos moves one step in the direction of travel before displayMessage checks the
				// bounds, for example pos 3 going next becomes 4.
				if (type == 0)
					pos++;
				else
					pos--;

				// Body stored and already read: show it and close the dialog. Body stored but
				// unread: clear the flag, show it, then markAsRead saves locally and tells the
				// server. No body: server read only, then download the body with store true so it
				// gets saved.
				if (!msg.isUnread() && msg.isBodyRead()) {
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					if (dlg != null)
						dlg.dismiss();
				} else if (msg.isBodyRead()) {
					msg.setUnread(false);
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					markAsRead(msg);
				} else {
					// mark as read with just the service request and no
					// database saving, after this retrieve
					// the body
					msg.setUnread(false);
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					markAsReadService(msg);
					getMessageBody(msg, true);
				}

			} else {
				// With no neighbour ahead, the next swipe is disabled. An empty result going
				// backward only closes the dialog.
				if (type == 0)
					removeNextButton();
				if (dlg != null)
					dlg.dismiss();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Reloads a message by id from the database, so the stored unread and body state is used
	 * rather than the copy in the arguments.
	 */
	private class getMessage extends AsyncTask<Void, Integer, ProximityMessage> {

		// Fields
		private String messageId;

		/**
		 * Constructor to initialize the outer class parameters
		 * 
		 * @param messageId
		 *            The id of the message to load
		 */
		getMessage(String messageId) {

			this.messageId = messageId;

		}

		@Override
		protected ProximityMessage doInBackground(Void... params) {

			DBAdapter db;
			ProximityMessage msg_aux;

			db = new DBAdapter(activity);
			db.open();

			msg_aux = db.getProxMessage(messageId);

			db.close();

			return msg_aux;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPreExecute() {
			// Show some progress
			showDialog(2, "");
		}

		@Override
		protected void onPostExecute(ProximityMessage msg_aux) {

			if (msg_aux != null) {

				msg = msg_aux;

				// Same three-way choice as the navigation task, but pos stays as given.
				if (!msg.isUnread() && msg.isBodyRead()) {
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					if (dlg != null)
						dlg.dismiss();
				} else if (msg.isBodyRead()) {
					msg.setUnread(false);
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					markAsRead(msg);
				} else {
					// mark as read with just the service request and no
					// database saving, after this retrieve
					// the body
					msg.setUnread(false);
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					markAsReadService(msg);
					getMessageBody(msg, true);
				}

			} else {
				// A message id missing from the database is reported to the host.
				mCallback.onError();
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	// Callback Listener
	public interface DetailsListener {
		/**
		 * Fired when the server confirms a read request.
		 */
		void onMessageRead();

		/**
		 * Fired each time a message is shown, with its position in the list.
		 */
		void onMessageDisplayed(ProximityMessage msg, int position);

		/**
		 * Swipe requests only; the host does the actual navigation.
		 */
		void onPrevPressed(ProximityMessage msg, int position);

		void onNextPressed(ProximityMessage msg, int position);

		/**
		 * Back key pressed while the progress dialog of type 2 is showing.
		 */
		void onBackWasPressed();

		void onError();
	}

	/**
	 * Factory for a known message. It stores no "type" key, which is how onCreateView chooses the
	 * reload-by-id path.
	 */
	public static ProxDetailFragment newInstance(ProximityMessage msg,
			int position, int count, Boolean favorites) {

		ProxDetailFragment dFrag = new ProxDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putParcelable("message", msg);
		bundle.putInt("position", position);
		bundle.putInt("count", count);
		bundle.putBoolean("favorites", favorites);
		dFrag.setArguments(bundle);
		return dFrag;

	}

	/**
	 * Factory for navigation: type 0 asks for the message after date and lastId, any other value
	 * for the one before.
	 */
	public static ProxDetailFragment newInstance(int position, int count,
			long date, String lastId, int type, boolean favorites) {

		ProxDetailFragment dFrag = new ProxDetailFragment();

		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putInt("count", count);
		bundle.putInt("type", type);
		bundle.putLong("date", date);
		bundle.putString("lastId", lastId);
		bundle.putBoolean("favorites", favorites);
		dFrag.setArguments(bundle);
		return dFrag;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Must be inflated before initViews, which looks up every child inside view.
		view = inflater.inflate(R.layout.message_detail, container, false);

		initViews();

		timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",
				Locale.getDefault());

		int position = (Integer) getArguments().get("position");

		int count = (Integer) getArguments().get("count");

		favorites = (Boolean) getArguments().get("favorites");

		// The "type" key is present only in bundles from the navigation factory.
		if (getArguments().containsKey("type")) {

			int type = (Integer) getArguments().get("type");
			long date = (Long) getArguments().get("date");
			String lastId = (String) getArguments().get("lastId");
			favorites = (Boolean) getArguments().get("favorites");

			// Both helpers start loading only when favorites is true; otherwise nothing is loaded
			// on this path.
			if (type == 0)
				getNextMessage(date, lastId, position, count, favorites);
			else
				getPrevMessage(date, lastId, position, count, favorites);
		} else {

			// The argument message is shown as it is in non-favorites mode; in favorites mode only
			// its id is used to reload it.
			msg = getArguments().getParcelable("message");

			String msg_id = msg.getId();

			getMessage(msg_id, position, count);

		}

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Closes any open dialog while the fragment is torn down, and drops it so the next
		// showDialog creates a new one.
		if (dlg != null)
			dlg.dismiss();

		dlg = null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		// Make sure that container activity implement the callback interface
		this.activity = activity;

		try {
			mCallback = (DetailsListener) activity;
		} catch (ClassCastException e) {
			// Rethrown with the host's description so the failure names the offending activity.
			throw new ClassCastException(activity.toString()
					+ " must implement MessagesListener");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
	}

	public void removeNextButton() {

		// Replaces the swipe listener with one that ignores next; previous still works when pos is
		// above 0 outside fullscreen.
		tv_message
				.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {

					@Override
					public void onSwipeNext() {
					}

					@Override
					public void onSwipePrev() {
						if (!fullscreen) {
							if (pos > 0)
								prev();
						}
					}

					@Override
					public void onClick() {
					}
				});

	}

	public void restoreNextButton() {

		// Both swipe directions navigate again; neither acts in fullscreen, and previous also
		// needs pos above 0.
		tv_message
				.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {

					@Override
					public void onSwipeNext() {
						if (!fullscreen)
							next();
					}

					@Override
					public void onSwipePrev() {
						if (!fullscreen) {
							if (pos > 0)
								prev();
						}
					}

					@Override
					public void onClick() {
					}
				});

	}

	private void removePrevButton() {

		// Hides the three previous controls; swiping back is governed only by the web view
		// listener.
		btn_prev.setVisibility(View.INVISIBLE);
		tv_prev.setVisibility(View.INVISIBLE);
		iv_prev.setVisibility(View.INVISIBLE);

	}

	public void restorePrevButton() {

	}

	/**
	 * Initializes the necessary controls of the inflated view
	 */
	private void initViews() {

		// Needs view already inflated and activity attached; the two typefaces are loaded from
		// assets on each call.
		fullscreen = false;

		tf_reg = Typeface.createFromAsset(activity.getAssets(),
				"ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(activity.getAssets(),
				"ProximaNova-Bold.otf");

		iv_logo = (ImageView) view.findViewById(R.id.imageView3);
		tv_name = (TextView) view.findViewById(R.id.textName);
		tv_date = (TextView) view.findViewById(R.id.textDate);
		tv_message = (ObservableWebView) view.findViewById(R.id.textMessage);
		tv_subject = (TextView) view.findViewById(R.id.textSubject);
		tv_size = (TextView) view.findViewById(R.id.textSize);
		tv_doc_name = (TextView) view.findViewById(R.id.textDocName);
		ll_attachment = (RelativeLayout) view.findViewById(R.id.ll_attachment);
		btn_attachment = (Button) view.findViewById(R.id.button1_1);
		progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		fl_message = (FrameLayout) view.findViewById(R.id.flMessage);
		fl_flip = (FrameLayout) view.findViewById(R.id.flip);
		iv_state = (ImageView) view.findViewById(R.id.iv_state);
		tb_favorite = (ToggleButton) view.findViewById(R.id.tb_favorite);
		ll_top = (LinearLayout) view.findViewById(R.id.ll_top);
		toolBar = (ObservableToolBar) view.findViewById(R.id.toolbar);
		btn_prev = (ImageButton) view.findViewById(R.id.button_prev);
		btn_next = (ImageButton) view.findViewById(R.id.button_next);
		tv_prev = (TextView) view.findViewById(R.id.textView_prev);
		tv_next = (TextView) view.findViewById(R.id.textView_next);
		iv_prev = (ImageView) view.findViewById(R.id.imageView_prev);
		iv_next = (ImageView) view.findViewById(R.id.imageView_next);
		btn_share = (ImageButton) view.findViewById(R.id.button_share);


		tv_name.setTypeface(tf_reg);
		tv_date.setTypeface(tf_bold);
		tv_size.setTypeface(tf_reg);
		tv_subject.setTypeface(tf_bold);
		tv_prev.setTypeface(tf_bold);
		tv_next.setTypeface(tf_bold);

		// Starting layout only; displayMessage then picks the algorithm by API level.
		tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

	}

	/**
	 * Fills the views from msg and configures the web view, so msg, pos, query_count and favorites
	 * must be set first. The lint check is suppressed because the newer calls sit behind version
	 * checks.
	 */
	@SuppressLint("NewApi")
	private void displayMessage() {

		fullscreen = false;

		// Next works only in favorites mode with a message ahead, for example pos 2 with
		// query_count 3 gives 3 < 3, so next is disabled.
		if (pos + 1 < query_count && favorites)
			restoreNextButton();
		else
			removeNextButton();

		if (pos > 0 && favorites)
			restorePrevButton();
		else
			removePrevButton();

		btn_share.setVisibility(View.VISIBLE);
		// The read stamp is always shown, since every path marks the message read when it is
		// displayed.
		iv_state.setImageResource(R.drawable.stamp_read_fa);

		if (msg.getName() != null)
			tv_name.setText(msg.getName());

		if (msg.getSubject() != null)
			tv_subject.setText(msg.getSubject());

		/**
		 * Message body: disable hardware acceleration for the web view layer
		 */

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			tv_message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		// The toolbar stays hidden in normal display and only closeFullScreen shows it.
		hideToolBar();

		/**
		 * Enable zoom
		 */
		tv_message.activateGestureDetector(activity);
		// JavaScript stays off, pinch zoom is on, and from Honeycomb on the on-screen zoom buttons
		// are hidden.
		tv_message.getSettings().setJavaScriptEnabled(false);
		tv_message.getSettings().setSupportZoom(true);
		tv_message.getSettings().setBuiltInZoomControls(true);


		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			tv_message.getSettings().setDisplayZoomControls(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			tv_message.getSettings().setLayoutAlgorithm(
					WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		} else
			tv_message.getSettings()
					.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		// A minimum font size of 30, a wide viewport and overview mode make the page fit the
		// screen width.
		tv_message.getSettings().setMinimumFontSize(30);
		tv_message.getSettings().setLoadWithOverviewMode(true);
		tv_message.getSettings().setUseWideViewPort(true);

		/**
		 * If from favorites and the message body is present, load it
		 */
		if (favorites && msg.getMessage() != null) {
			// Callback drives the progress bar and sends http and https links to other apps.
			tv_message.setWebViewClient(new Callback());
			try {
				// URLEncoder writes spaces as '+' and a literal '+' as "%2B", so replacing '+'
				// with a space keeps both. For example "1+1 a" becomes "1%2B1+a" and then "1%2B1
				// a", and the WebView decodes the percent escapes.
				tv_message
						.loadData(
								URLEncoder.encode(msg.getMessage(), "utf-8")
										.replaceAll("\\+", " "),
								"text/html; charset=utf-8", null);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
		}

		/**
		 * If not from favorites, mark as read and download the body
		 */

		if (!favorites) {
			// In non-favorites mode every display clears the unread flag, tells the host, marks
			// the message read on the server, and downloads the body without saving it.
			msg.setUnread(false);
			mCallback.onMessageDisplayed(msg, pos);
			markAsReadService(msg);
			getMessageBody(msg, false);
		}

		ll_attachment.setVisibility(View.GONE);
		// Shown as dd-MM-yyyy HH:mm:ss in the device's default locale.
		String date = timestamp.format(msg.getDate());
		tv_date.setText(date);

		ImageLoader imageLoader = new ImageLoader(activity,
				R.drawable.ic_action_picture);
		notifier = msg.getNotifierId();
		// The logo URL joins the environment base, the session values and the notifier id as query
		// parameters and asks for a thumbnail; ic_action_picture is the placeholder.
		imageLoader.DisplayImage(ConnectionConfig.getEnvironment()
				+ "notifier/logo?mobile=" + SessionInfo.getMobile()
				+ "&prefix=" + SessionInfo.getPrefix() + "&code="
				+ SessionInfo.getHashCode() + "&notifier=" + notifier
				+ "&thumbnail=1", iv_logo, null);

		iv_logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getNotifier();
			}
		});

		// The favorite toggle appears only outside favorites mode, and each click saves the new
		// state at once.
		if (!favorites) {
			tb_favorite.setVisibility(View.VISIBLE);
			tb_favorite.setChecked(msg.isFavorite());

			tb_favorite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					msg.setFavorite(tb_favorite.isChecked());
					saveMessage(tb_favorite.isChecked(), msg, pos);
				}
			});
		} else
			tb_favorite.setVisibility(View.GONE);

		btn_share.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				share();
			}
		});

	}

	private void showToolBar() {
		toolBar.setVisibility(View.VISIBLE);
	}

	private void hideToolBar() {
		toolBar.setVisibility(View.GONE);
	}

	/**
	 * Determines whether the message is being displayed fullscreen
	 * 
	 * @return true if the message is full screen
	 */
	public boolean isFullScreen() {
		return fullscreen;
	}

	/**
	 * 
	 * Called by the activity to close the fullscreen of the current visible tab
	 */
	public void closeFullScreen() {

		fullscreen = false;
		ll_top.setVisibility(View.VISIBLE);
		// A scale of 0 returns the web view to its default scale; zoom and the wide viewport are
		// turned off, and the top bar, toolbar and 10-pixel padding come back.
		tv_message.setInitialScale(0);
		tv_message.getSettings().setSupportZoom(false);
		tv_message.getSettings().setBuiltInZoomControls(false);
		tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		tv_message.getSettings().setLoadWithOverviewMode(true);
		tv_message.getSettings().setUseWideViewPort(false);
		tv_message.activateGestureDetector(activity);
		showToolBar();
		view.setPadding(10, 10, 10, 10);

		if (dlg != null)
			dlg.dismiss();

	}

	public void deleteWebView() {
		tv_message.setVisibility(View.GONE);
	}

	/**
	 * Creates, submits and handles the request to get the notifier of the
	 * current message from the server
	 */

	public void getNotifier() {

		// The progress dialog closes on reply, and the host then starts ShowNotifier for a result,
		// unless it is finishing. On error the same dialog is reused as an error dialog of type 1,
		// with text taken from the status code.
		showDialog(2, "");

		NotifiersRequests.getNotifier(notifier, new RequestListener<Notifier>() {

			@Override
			public void onComplete(CustomResponse<Notifier> response) {
				if (dlg != null)
					dlg.dismiss();

				// check if activity is still running
				if (activity != null && !activity.isFinishing()) {

					Intent i = new Intent(activity, ShowNotifier.class);
					i.putExtra("notifier", response.getContent());
					i.putExtra("position", 0);
					activity.startActivityForResult(i,
							CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE);
				}

			}

			@Override
			public void onError(CustomError error) {
				showDialog(1,
						Utils.parseErrorCodes(activity, error.getStatusCode()));
			}
		});

	}

	private void prev() {
		// Navigation is left to the host, which gets the current message and its position.
		mCallback.onPrevPressed(msg, pos);
	}

	private void next() {
		mCallback.onNextPressed(msg, pos);
	}

	public void share() {

		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The body is shared as the text rendered from its HTML, not as raw markup; with no body
		// yet (still downloading, or its download failed) the subject is shared.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg.getMessage() != null ? msg.getMessage() : msg.getSubject()));
		shareIntent.setType("text/html");

		// The system chooser is titled with R.string.select.
		activity.startActivity(Intent.createChooser(shareIntent, activity
				.getResources().getText(R.string.select)));
	}

	/**
	 * Loads the next message from the local database to improve the
	 * navigation between messages
	 */

	public void getNextMessage(long date, String lastId, int position,
			int count, boolean favorites) {

		// Only in favorites mode; pos and query_count are set before the task, which then moves
		// pos by one.
		if (favorites) {
			query_count = count;
			pos = position;
			(new getNextMessage(0, date, lastId, position)).execute();
		}

	}

	public void getPrevMessage(long date, String lastId, int position,
			int count, boolean favorites) {

		if (favorites) {
			query_count = count;
			// Same as getNextMessage, but the task is created with type 1, so it looks backward.
			pos = position;
			(new getNextMessage(1, date, lastId, position)).execute();
		}

	}

	protected void saveMessage(boolean isFavorite, ProximityMessage m, int p) {

		// The progress dialog is dismissed right away and then handed to the save task together
		// with the message whose favorite flag was set.
		showDialog(2, "");

		m.setFavorite(isFavorite);

		if (dlg != null)
			dlg.dismiss(); // remove previous dialog

		(new SaveProxMessage(m, activity, true, dlg)).execute();
	}

	/**
	 * Creates, submits and handles the request to mark a message as read from
	 * the server and save it on the local database
	 * 
	 * @param m
	 *            The message to read
	 */
	private void markAsRead(final ProximityMessage m) {

		// Log the message to be read
		Logger.i(TAG, "Read message: " + m.toString());

		// Saves locally first, then asks the server; if the server fails, the message is flagged
		// unread again and saved with false.
		if (dlg != null)
			dlg.dismiss(); // remove previous dialog

		(new SaveProxMessage(m, activity, true, dlg)).execute();

		MessagesRequests.read(m.getId(), new RequestListener() {

			@Override
			public void onComplete(CustomResponse response) {
				mCallback.onMessageRead();
			}

			@Override
			public void onError(CustomError error) {
				m.setUnread(true);
				(new SaveProxMessage(m, activity, false, dlg)).execute();
			}
		});

	}

	/**
	 * Creates, submits and handles the request to mark a message as read from
	 * the server
	 * 
	 * @param m
	 *            The message to read
	 */
	private void markAsReadService(ProximityMessage m) {

		// Log the message to be read
		Logger.i(TAG, "Read message: " + m.toString());

		if (dlg != null)
			dlg.dismiss(); // remove previous dialog

		// Server-only read; a failure is ignored and leaves the local copy unchanged.
		MessagesRequests.read(m.getId(), new RequestListener() {

			@Override
			public void onComplete(CustomResponse response) {
				mCallback.onMessageRead();
			}

			@Override
			public void onError(CustomError error) {
			}
		});

	}

	public void getMessage(final String m, int p, int count) {

		// pos and query_count must be set before display, since displayMessage bounds the swipes
		// with them.
		query_count = count;
		pos = p;

		// favorites was already set by onCreateView, which picks between showing the argument
		// message and reloading it by id.
		if (!favorites) {
			displayMessage();
		} else {
			(new getMessage(m)).execute();
		}

	}

	private void getMessageBody(final ProximityMessage m, final Boolean store) {
		// The body is copied into the msg field and marked read, saved only when store is true,
		// then loaded into the web view. An empty reply or an error loads the bundled error page
		// and hides the progress bar, and every outcome dismisses the dialog.
		showDialog(2, "");
		MessagesRequests.getMessage(m.getId(), new RequestListener<Message>() {

			@Override
			public void onComplete(CustomResponse<Message> response) {
				// load message body and save it if requested
				if (response.getContent() != null) {

					Message message = response.getContent();
					msg.setMessage(message.getMessage());
					msg.setBodyRead(true);

					if(store)
					(new SaveProxMessage(msg, activity, true, dlg)).execute();

					tv_message.setWebViewClient(new Callback());
					try {
						tv_message
								.loadData(
										URLEncoder
												.encode(msg.getMessage(),
														"utf-8").replaceAll(
														"\\+", " "),
										"text/html; charset=utf-8", null);
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
				} else {
					tv_message.loadUrl("file:///android_asset/myerrorpage.html");
					progressBar.setVisibility(View.INVISIBLE);
				}

				if (dlg != null)
					dlg.dismiss();

			}

			@Override
			public void onError(CustomError error) {

				tv_message.loadUrl("file:///android_asset/myerrorpage.html");
				progressBar.setVisibility(View.INVISIBLE);

				if (dlg != null)
					dlg.dismiss();

			}
		});
	}

	/**
	 * Keeps the progress bar visible from page start until the page finishes.
	 */
	private class Callback extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// http and https links open in an external viewer and return true, so the web view
			// does not load them. Other schemes, or a failed start, return false and the web view
			// handles the link itself.
			boolean ret = false;
			if (url != null) {
				try {
					if (url.startsWith("http://") || url.startsWith("https://")) {
						webView.getContext().startActivity(
								new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						ret = true;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return ret;
		}

	}

	/**
	 * Type 1 shows an error with text and type 2 a progress dialog. The second key listener
	 * replaces the first, so only type 2 tells the host about a back press.
	 */
	private void showDialog(int dialog, String txt) {

		if (dlg == null)
			dlg = new CustomDialog(activity);

		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {

				// On back pressed cancel dialog
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dlg.dismiss();
				}
				// Returning true consumes every key, not only back, while the dialog is showing.
				return true;
			}
		});

		switch (dialog) {
		case 2:

			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {

					// On back pressed notify the activity and cancel dialog
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						mCallback.onBackWasPressed();
						dlg.dismiss();
					}
					return true;
				}
			});
			break;

		default:
			break;
		}

		dlg.showGVDialog(dialog, txt);
	}

}
