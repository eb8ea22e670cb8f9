package com.privenex.snotify.users;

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
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import android.widget.Toast;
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
import com.privenex.snotify.asynctasks.DownloadFile;
import com.privenex.snotify.asynctasks.StoreUserMessage;
import com.privenex.snotify.asynctasks.UserMarkAsRead;
import com.privenex.snotify.customElements.ObservableToolBar;
import com.privenex.snotify.customElements.ObservableWebView;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.server_requests.MessagesRequests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class is responsible to display details about offline messages.
 * 
 */
public class UserMessageDetailFragment extends Fragment {
	private static String TAG = "MessageDetailFragment";
	
	private TextView tv_name;
	private TextView tv_subject;
	private TextView tv_date;
	private ObservableWebView tv_message;
	private TextView tv_size;
	private TextView tv_doc_name;
	private ImageView iv_logo;
	private Button btn_attachment;
	private ToggleButton tb_favorite;
	private ProgressBar progressBar;
	private ImageView iv_state;
	private RelativeLayout ll_attachment;
	private FrameLayout fl_message;
	private FrameLayout fl_flip;
	private ObservableToolBar toolBar;
	private LinearLayout ll_top;
	private ImageButton btn_reply;
	private ImageButton btn_share;
	private ImageButton btn_prev;
	private ImageButton btn_next;
	private TextView tv_next;
	private TextView tv_prev;
	private ImageView iv_next;
	private ImageView iv_prev;
	
	private Activity activity;
	private CustomDialog dlg;
	private String user;
	
	private DetailsListener mCallback;
	private Message msg;
	private boolean fullscreen;
	private int query_count;
	private int pos;
	private SimpleDateFormat timestamp;
	
	private Typeface tf_reg;
	private Typeface tf_bold;
	
	private View view;
	
	/** 
	 * Define the listener of the activity that holds the fragment and manage external events of the fragment.
	 */
	public interface DetailsListener {
		/**
		 * This will be executed when a message is loaded and displayed.
		 * @param message The message displayed.
		 * @param position The position of the message in the list.
		 */
		void onMessageDisplayed(Message message, int position);
		
		/**
		 * This will be executed when reply button is pressed.
		 * @param message The message selected.
		 * @param position The position of the message in the list.
		 */
		void onReplyPressed(Message message, int position);
		
		/**
		 * This will be executed when an error occurs in the Fragment.
		 */
		void onError();
		
		/**
		 * This will be executed next message button is pressed.
		 * @param msg_aux The next message selected.
		 * @param pos_aux The position of the message in the list.
		 */
		void onNextPressed(Message msg_aux, int pos_aux);
		
		/**
		 * This will be executed previous message button is pressed.
		 * @param msg_aux The previous message selected.
		 * @param pos_aux The position of the message in the list.
		 */
		void onPrevPressed(Message msg_aux, int pos_aux);
		
		/**
		 * This will be executed when a message is marked as read.
		 */
		void onMessageRead();
		
		/**
		 * This will be executed when BACK Button is pressed.
		 */
		void onBackWasPressed();
	}
	
	/**
     * Constructor for the MessageDetail class
     * @param position The position of the message in the list.
     * @param count The lenght of the list of messages
     * @See getNextMessage()
     */
    public static UserMessageDetailFragment newInstance(int position, int count, long date, String lastId, String userId, String filter, int type, boolean favorites) {
    	// Type 0 opens the next message relative to date and lastId, and any other value opens the
    	// previous one. userId and filter are stored only when non-null.
    	UserMessageDetailFragment f = new UserMessageDetailFragment();
    	Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putInt("count", count);
        bundle.putInt("type", type);
        bundle.putLong("date", date);
        bundle.putString("lastId", lastId);
        bundle.putBoolean("favorites", favorites);
        if(userId != null)
        	bundle.putString("userId", userId);
        if(filter != null)
        	bundle.putString("filter", filter);
        
        f.setArguments(bundle);
        return f;
    }
	
	/**
     * Constructor for the MessageDetail class
     * @param msg_id The message id.
     * @param position The position of the message in the list.
     * @param count The lenght of the list of messages
     * @See getMessage().
     */
    public static UserMessageDetailFragment newInstance(String msg_id, int position, int count) {
    	UserMessageDetailFragment f = new UserMessageDetailFragment();
    	Bundle bundle = new Bundle();
        bundle.putString("messageId", msg_id);
        bundle.putInt("position", position);
        bundle.putInt("count", count);
        f.setArguments(bundle);
        return f;
    }
	
	/**
     * Creates the fragment's view and loads the requested message.
     */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.user_message_detail_layout, container, false);
		
		initViews();
		
		timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
		// Both factories always store "position" and "count". Unboxing a missing key would throw a
		// NullPointerException.
		int position = (Integer) getArguments().get("position");
		int count = (Integer) getArguments().get("count");
		// Only the navigation factory stores "type". The id-only factory never does, so this key
		// alone decides whether to load by id or by neighbour. Missing "userId" and "filter" keys
		// are read back as null.
		if(getArguments().containsKey("type")) {
			int type = (Integer) getArguments().get("type");
			long date = (Long) getArguments().get("date");
			String lastId = (String) getArguments().get("lastId");
			boolean favorites = (Boolean) getArguments().get("favorites");
			String userId = null;
			String filter = null;
			if(getArguments().containsKey("userId"))
				userId = (String) getArguments().get("userId");
			if(getArguments().containsKey("filter"))
				filter = (String) getArguments().get("filter");
			if(type == 0)
				getNextMessage(userId, filter, date, lastId, position, count);
			else
				getPrevMessage(userId, filter, date, lastId, position, count);
		}
		else {
			final String msg_id = (String) getArguments().get("messageId");
			getMessage(msg_id, position, count);
		}
		
        return view;
    }
	
	/**
	 * Called to do initial creation of a fragment.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	/**
	 * Called when the Fragment is no longer resumed.
	 */
	@Override
	public void onPause() {
        super.onPause();
    }
	
	/**
	 * The Fragment is no longer being used. This is called after onDestroyView() and before onDetach().
	 */
	@Override
	public void onDestroy() {
        super.onDestroy();
        if(dlg != null) 
        	dlg.dismiss();
        dlg = null;
    }
	
	/**
	 * This is called when the Fragment is visible to the user.
	 */
	@Override
	 public void onResume() {
        super.onResume();
    }
	
	/**
	 * This is called when the Activity's onCreate() method has returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
	
	/**
	 * This method is called when the Fragment is attached to an Activity.
	 */
	@Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        activity = act;
        // The host activity must implement DetailsListener. Every callback in this class goes
        // through mCallback without a null check.
        try {
        	mCallback = (DetailsListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MessagesListener");
        }
    }

	/**
	 * Hide a fragment from the user, without actually destroying it.
	 * Use hide() and show() within your transaction to hide and show fragments.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		// do nothing
	}
	
	/**
	 * Return the ID of the message displayed in the activity.
	 * @return the message's id.
	 */
	public String getMessageId() {
		if(msg != null)
			return msg.getId();
		else
			return null;
	}
	
	/**
	 * Return the message currently displayed in the activity.
	 * @return the message displayed.
	 */
	public Message getMessage() {
		if(msg != null)
			return msg;
		else
			return null;
	}
	
	/**
	 * Set whether a fragment menu should be visible to the user.
	 * @param showNavButtons a Boolean value.
	 */
	@Override
	public void setMenuVisibility(boolean showNavButtons) {
		super.setMenuVisibility(showNavButtons);
	}
	
	/**
	 * This will be executed when no more offline messages to display are found. 
	 */
	public void removeNextButton() {
		// Only the forward swipe is disabled here. The backward swipe keeps working, and taps do
		// nothing.
		tv_message.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {
			public void onSwipeNext() {
				// do nothing
			}
			
			public void onSwipePrev() {
				// A backward swipe is ignored in full-screen mode and at position 0.
				if(!fullscreen)
					if(pos > 0)
						prev();
			}
			
			public void onClick() {
				// do nothing
			}
		});
	}
	
	/**
	 * This will be executed when more offline messages to display are found. 
	 */
	public void restoreNextButton() {
		tv_message.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {
			public void onSwipeNext() {
				if(!fullscreen)
					next();
			}
			
			public void onSwipePrev() {
				if(!fullscreen)
					if(pos > 0)
						prev();
			}
			
			public void onClick() {
				// do nothing
			}
		});
	}
	
	/**
	 * This method removes the previous button when its necessary
	 */
	private void removePrevButton() {
		btn_prev.setVisibility(View.INVISIBLE);
		tv_prev.setVisibility(View.INVISIBLE);
		iv_prev.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * This method restores the button previous when its necessary
	 */
	public void restorePrevButton() {
	}
	
	/**
     * Initialize the different graphical elements that will be used in the class.
     * @see findViewById()
     */
	private void initViews() {
		
		fullscreen = false;
		
		//Typefaces
		tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
		tf_bold = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Bold.otf");
		
		iv_logo = (ImageView) view.findViewById(R.id.iv_msg_logo);
		
		/*****TEXT VIEWS**********/
		
		tv_name = (TextView) view.findViewById(R.id.tv_name);
		tv_date = (TextView) view.findViewById(R.id.tv_date);
		tv_message = (ObservableWebView) view.findViewById(R.id.tv_message_desc);
		tv_subject = (TextView) view.findViewById(R.id.tv_msg_subject);
		tv_size = (TextView) view.findViewById(R.id.tv_size);
		tv_doc_name = (TextView) view.findViewById(R.id.tv_doc_name);
		
		/*****LAYOUTS**********/
		
    	ll_attachment = (RelativeLayout) view.findViewById(R.id.layout_attachment);
    	fl_message = (FrameLayout) view.findViewById(R.id.fl_message);
    	fl_flip = (FrameLayout) view.findViewById(R.id.fl_flip);
    	toolBar = (ObservableToolBar) view.findViewById(R.id.fl_toolbar);
    	ll_top = (LinearLayout) view.findViewById(R.id.ll_top);
    	
    	/*****IMAGE VIEW**********/
    	
    	iv_state = (ImageView) view.findViewById(R.id.iv_msg_state);
    	iv_prev = (ImageView) view.findViewById(R.id.iv_prev);
    	iv_next = (ImageView) view.findViewById(R.id.iv_next);
    	
    	/*****BUTTONS**********/
    	
    	btn_attachment = (Button) view.findViewById(R.id.btn_attachment);
    	tb_favorite = (ToggleButton) view.findViewById(R.id.msg_favorite);
    	btn_share = (ImageButton) view.findViewById(R.id.btn_share);
    	btn_reply = (ImageButton) view.findViewById(R.id.btn_reply_msg);
    	btn_prev = (ImageButton) view.findViewById(R.id.btn_prev_msg);
    	btn_next = (ImageButton) view.findViewById(R.id.btn_next_msg);
    	tv_next = (TextView) view.findViewById(R.id.tv_next_msg);
    	tv_prev = (TextView) view.findViewById(R.id.tv_prev_msg);
    	
    	/*****OTHER**********/
    	
    	progressBar = (ProgressBar) view.findViewById(R.id.main_progress);
    	
    	//Modifying UI fonts
    	tv_name.setTypeface(tf_reg);
    	tv_date.setTypeface(tf_bold);
    	tv_size.setTypeface(tf_reg);
    	tv_subject.setTypeface(tf_bold);
    	tv_prev.setTypeface(tf_bold);
    	tv_next.setTypeface(tf_bold);
	}
	
	/**
	 * Display in the activity the information about the message opened. 
	 * This will be executed in onPostExecute() of the message loading tasks.
	 * @see onPostExecute()
	 */
	@SuppressLint("NewApi")
	private void displayMessage() {
		// Every display starts out of full-screen mode.
		fullscreen = false;
		
		//Hide or show navigation buttons
		if(pos + 1 >= query_count)
			removeNextButton();
		else
			restoreNextButton();
		
		// The first position (0 or less) has no previous message.
		if(pos <= 0)
			removePrevButton();
		else
			restorePrevButton();
		
		btn_share.setVisibility(View.VISIBLE);
		if(msg.getType().equals(Message.MessageType.INCOMING)) {
			iv_state.setImageResource(R.drawable.ic_item_inbox_nor);
			tb_favorite.setVisibility(View.VISIBLE);
			btn_reply.setVisibility(View.VISIBLE);
		} else {
			iv_state.setImageResource(R.drawable.ic_item_sent_nor);
			tb_favorite.setVisibility(View.GONE);
			btn_reply.setVisibility(View.GONE);
		}

		if(msg.getName() != null)
			tv_name.setText(msg.getName());
		if(msg.getSubject() != null)
			tv_subject.setText(msg.getSubject());
		
		// Layer types and TEXT_AUTOSIZING need API 19, and setDisplayZoomControls needs API 11.
		// These version checks are why @SuppressLint("NewApi") is safe to keep on this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			tv_message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		
		hideToolBar();
		tv_message.activateGestureDetector(activity);
		toolBar.activateGestureDetector(activity);
		// JavaScript is switched off for message bodies, and zoom stays available through
		// gestures.
		tv_message.getSettings().setJavaScriptEnabled(false);
		tv_message.getSettings().setSupportZoom(true);
		tv_message.getSettings().setBuiltInZoomControls(true);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			tv_message.getSettings().setDisplayZoomControls(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		else
			tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		// The minimum font size of 30 applies to every message body rendered here.
		tv_message.getSettings().setMinimumFontSize(30);
		tv_message.getSettings().setLoadWithOverviewMode(true);
		tv_message.getSettings().setUseWideViewPort(true);

		if(msg.getMessage() != null) {
			tv_message.setWebViewClient(new Callback());
			try {
				// URLEncoder turns spaces into '+' and percent-encodes everything else, including
				// a literal '+' as %2B, so turning '+' back into a space only touches real spaces.
				// For example, "a b+c" becomes "a+b%2Bc" and then "a b%2Bc". loadData with a null
				// encoding reads the data as percent-encoded, so characters like '#' and '%' in
				// the body do not cut the page short. UTF-8 is always supported by the Java
				// platform.
				tv_message.loadData(URLEncoder.encode(msg.getMessage(), "utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8", null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		if(msg.isHasDocument()) {
			showAttachment();
		} else {
			ll_attachment.setVisibility(View.GONE);
		}

		// getDate() is read as milliseconds since the epoch and formatted in the device's default
		// time zone.
		String date = timestamp.format(new Date(msg.getDate()));
		tv_date.setText(date);

		//Display logo image asynchronously
		ImageLoader imageLoader = new ImageLoader(activity, R.drawable.ic_item_partialuser_nor);
		user = msg.getUserId();
		// The photo URL carries the session's mobile, prefix and code as query parameters, plus
		// the sender's user id. The drawable passed to ImageLoader is shown while the photo loads
		// or if it fails.
		imageLoader.DisplayImage(ConnectionConfig.getEnvironment()+"user/photo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&user="+user+
					"&thumbnail=1", iv_logo, null);
		
		tb_favorite.setVisibility(View.GONE);
    	
    	btn_reply.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				// The click reads msg and pos at click time, so a later navigation is reflected.
				mCallback.onReplyPressed(msg, pos);
			}
		});
    	
    	btn_share.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				share();
			}
		});
	}
	
	/**
	 * Show the toolbar in the layout.
	 */
	private void showToolBar() {
		toolBar.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Hide the toolbar in the layout.
	 */
	private void hideToolBar() {
		toolBar.setVisibility(View.GONE);
	}
	
	/**
	 * Return if Full Screen Mode is ON
	 * @return true if Full Screen Mode is ON, false otherwise.
	 */
	public boolean isFullScreen() {
		return fullscreen;
	}
	
	/**
	 * Close the Full Screen Mode in the activity.
	 */
	public void closeFullScreen() {
		fullscreen = false;
		ll_top.setVisibility(View.VISIBLE);
		// An initial scale of 0 lets the WebView use its default scale.
		tv_message.setInitialScale(0);
		tv_message.getSettings().setSupportZoom(false);
		tv_message.getSettings().setBuiltInZoomControls(false);
		tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		tv_message.getSettings().setLoadWithOverviewMode(true);
		tv_message.getSettings().setUseWideViewPort(false);
		tv_message.activateGestureDetector(activity);
		showToolBar();
		// setPadding takes pixels, not dp.
		view.setPadding(10, 10, 10, 10);
		if(dlg != null)
			dlg.dismiss();
	}
	
	/**
	 * This method hides the webview
	 */
	public void deleteWebView() {
		tv_message.setVisibility(View.GONE);
	}
	
	/** 
	 * This method shows the layout information about the message attachment if present. 
	 */
	private void showAttachment() {
		ll_attachment.setVisibility(View.VISIBLE);
		
		// With an integral size, this is true only from 1024*1024 bytes upwards. For example,
		// 1572864 bytes shows as "1.5MBytes", while 512000 bytes falls through to KBytes and shows
		// as "500KBytes".
		if(msg.getDocSize()/(1024*1024) > 0) {
			tv_size.setText(new DecimalFormat("##.##").format(msg.getDocSize()/((float) 1024 * (float) 1024)) + "MBytes");
		} else {
			tv_size.setText(new DecimalFormat("##.##").format(msg.getDocSize()/((float) 1024)) + "KBytes");
		}

		if(msg.getDocName() != null)
			tv_doc_name.setText(msg.getDocName());
		else
			tv_doc_name.setText("");
		
		btn_attachment.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				showPopupMenu(v, AttachmentType.DOWNLOAD);
			}
		});
		
	}
	
	private enum AttachmentType { PREVIEW, DOWNLOAD };
	
	/**
	 * This method displays a list of options to manage the attachment 
	 * that are asigned to a given button or layout.
	 */
	public void showPopupMenu(View v, AttachmentType type) {
		PopupMenu popupMenu = new PopupMenu(activity, v);
		
		switch(type) {
		case PREVIEW:
			popupMenu.getMenuInflater().inflate(R.menu.popup_preview, popupMenu.getMenu());
			break;
		case DOWNLOAD:
			popupMenu.getMenuInflater().inflate(R.menu.popup_download, popupMenu.getMenu());
			break;
		}

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				String urlFile;
				
				// The file URL identifies the attachment by message id and carries the session
				// credentials.
				urlFile = ConnectionConfig.getEnvironment()+"message/file?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+
						"&message="+msg.getId();
				
				switch (item.getItemId()) {
				case R.id.share:
					// Generic download MIME types are rewritten to application/pdf on the message
					// itself. Later actions on this message see the new type.
					if(msg.getDocumentType() != null)
						if(msg.getDocumentType().contains("application/x-download") || msg.getDocumentType().contains("application/download") ) {
							msg.setDocumentType("application/pdf");
						}
					DownloadFile download = new DownloadFile(CustomApplication.ActionType.SHARE, activity, 
							msg.getDocumentType(), msg.getDocName(), urlFile, dlg);
					download.execute();
					break;
				case R.id.preview:
					if(msg.getDocumentType() != null)
						if(msg.getDocumentType().contains("application/x-download") || msg.getDocumentType().contains("application/download") ) {
							msg.setDocumentType("application/pdf");
						}
					DownloadFile preview = new DownloadFile(CustomApplication.ActionType.PREVIEW, activity, 
							msg.getDocumentType(), msg.getDocName(), urlFile, dlg);
					preview.execute();
					break;
				}
				
				// The toast shows the item title for every click, including items that neither
				// case handles.
				Toast.makeText(activity, item.toString(), Toast.LENGTH_LONG).show();
				
				return true;
			}
			
		});
				
		//displaying the popup
		popupMenu.show();
	}
	
	/**
	 * WebView client for loading pages.
	 */
	private class Callback extends WebViewClient {
		
	    @Override
	    public void onPageFinished(WebView view, String url) {
	        super.onPageFinished(view, url);
	        progressBar.setVisibility(View.GONE);
	    }
	    
	    @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
        }
	    
	    @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
	       
	       boolean b = false;  
	       
	       try     
	       {       
	          if ( urlNewString == null || !urlNewString.startsWith("http://") ) 
	            return b;   
	              
	           // http links are opened outside the app
	           view.getContext().startActivity( new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString) ));  
	           b = true;  
	       }  
	       
	       catch ( Exception e )  
	       {  
	          // If starting the activity throws, for example because no app handles the link, b
	          // stays false and the WebView loads the URL.
	          e.printStackTrace();  
	       }  
	          
	        return b;
	    }
	}
	
	/**
	 * This method manages the process PREV when user selects a new message. 
	 * @return void
	 */
	private void prev() {
		mCallback.onPrevPressed(msg, pos);
	}
	
	/**
	 * This method manages the process NEXT when user selects a new message. 
	 * @return void
	 */
	private void next() {
		mCallback.onNextPressed(msg, pos);
	}
	
	/**
	 * This method shows an explicit dialog to share the message content with other applications. 
	 * @return void
	 */
	@SuppressLint("NewApi")
	public void share() {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The HTML body is converted to styled text for the share intent; a message whose body has
		// not been fetched shares its description.
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg.getMessage() != null ? msg.getMessage() : msg.getDescription()));
		shareIntent.setType("text/html");
		activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.action_share)));
	}
	
	/**
	 * This method gets the next message in db
	 */
	public void getNextMessage(String userId, String filter , long date, String lastId, int position, int count) {
		// pos and query_count are set before the task runs, because onPostExecute shifts pos
		// relative to this value.
		query_count = count;
		pos = position;
		new getNextMessage(userId, 0, filter, date, lastId, position).execute();
	}
	
	/**
	 * This method gets the prev message in db
	 */
	public void getPrevMessage(String userId, String filter , long date, String lastId, int position, int count) {
		query_count = count;
		pos = position;
		new getNextMessage(userId, 1, filter, date, lastId, position).execute();
	}
	
	/**
	 * Mark a message as read in the server.
	 * @param m the message.
	 */
	private void markAsRead(final Message m) {
		Logger.i(TAG, "Read message: " + m.toString());
		if(dlg != null)
			dlg.dismiss();

		new UserMarkAsRead(m, activity, dlg, true).execute();
		MessagesRequests.adminRead(m.getId(), new RequestListener() {
			public void onComplete(CustomResponse response) {
				mCallback.onMessageRead();
			}
			public void onError(CustomError error) {
				m.setUnread(true);
				new UserMarkAsRead(m, activity, dlg, false).execute();
			}
		});
	}
	
	/**
	 * Only read message in service.
	 * @param m the message.
	 */
	private void markAsReadService(final Message m) {
		Logger.i(TAG, "Read message: " + m.toString());
		if(dlg != null)
			dlg.dismiss();

		MessagesRequests.adminRead(m.getId(), new RequestListener() {
			public void onComplete(CustomResponse response) {
				mCallback.onMessageRead();
			}
			public void onError(CustomError error) {
				
			}
		});
	}
	
	/**
	 * This method gets the current message in db. This method if first called when the user want to read the message.
	 * @see getMessage()
	 */
	public void getMessage(String msg_id, int position, int count) {
		// The position is taken as given, because loading by id does not move pos.
		query_count = count;
		pos = position;
		new getMessage(msg_id).execute();
	}
	
	/**
	 * This method call WS message to get the body of a given message.
	 * @param userMessage message to check.
	 */
	private void getMessageBody(final Message userMessage) {
		showDialog(2,"");
		MessagesRequests.getUserMessage(userMessage.getId(), new RequestListener<Message>() {
			public void onComplete(CustomResponse<Message> response) {
				if(response.getContent() != null) {
					// The body is written into the current message, persisted with bodyRead set,
					// and rendered the same way as in displayMessage.
					msg.setMessage(response.getContent().getMessage());
					msg.setBodyRead(true);
					new StoreUserMessage(msg, activity).execute();
					tv_message.setWebViewClient(new Callback());
					try {
						tv_message.loadData(URLEncoder.encode(msg.getMessage(), "utf-8").replaceAll("\\+", " "), "text/html; charset=utf-8", null);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
				else {
					// The bundled error page is shown both when the response has no content and
					// when the request fails.
					tv_message.loadUrl("file:///android_asset/myerrorpage.html");
					progressBar.setVisibility(View.INVISIBLE);
				}
				
				if(dlg != null)
					dlg.dismiss();
			}
			
			public void onError(CustomError error) {
				tv_message.loadUrl("file:///android_asset/myerrorpage.html");
				progressBar.setVisibility(View.INVISIBLE);
				if(dlg != null)
					dlg.dismiss();
			}
		});
	}
	
	/**
	 *  This method will be execute when a message is called. 
	 *  This is an asyncronical method to get the current message in db 
	 *  then it checks if the message is unread or does not have body. If yes, this method 
	 *  will mark as read this message and to download the message body.
	 */
	@SuppressWarnings("rawtypes")
	private class getMessage extends AsyncTask<Void, Integer, Message> {
		
		private String messageId;

		/**
		 * Constructor of class.
		 * @param messageId the id of the message to load.
		 */
		getMessage(String messageId) {
			this.messageId = messageId;
		}

		@Override
		protected Message doInBackground(Void... args) {
			Message msg_aux;

			// query to get a message by its id
			DBAdapter db = new DBAdapter(activity);
			// The database is opened and closed for each lookup on the background thread.
			db.open();
			msg_aux = db.getUserMessage(messageId);
			db.close();

			return msg_aux;
		}

		protected void onProgressUpdate(Integer... status) {
		}

		protected void onPreExecute() {
			// The dialog is shown on the UI thread before the query runs, and closed on every path
			// in onPostExecute.
			showDialog(2,"");
		}

		protected void onPostExecute(Message msg_aux) {
			if(msg_aux != null) {
				msg = msg_aux;
				
				// There are three paths. A message that is read and has its body is only shown. A
				// message that is unread but has its body is marked read both locally and on the
				// server. A message without a body is marked read on the server only, and then its
				// body is fetched. setUnread(false) runs before onMessageDisplayed, so the
				// listener already sees the message as read.
				if(!msg.isUnread() && msg.isBodyRead()) {
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					if(dlg != null)
						dlg.dismiss();
				} else {
					if(msg.isBodyRead()) {
						msg.setUnread(false);
						mCallback.onMessageDisplayed(msg, pos);
						displayMessage();
						markAsRead(msg);
					} else {
						msg.setUnread(false);
						mCallback.onMessageDisplayed(msg, pos);
						displayMessage();
						// This does not write the read state to the local store. The local copy is
						// written by getMessageBody only when the body arrives with content.
						markAsReadService(msg);
						getMessageBody(msg);
					}
				}
			} else {
				// A message id that is not in the local store is reported to the host as an error.
				mCallback.onError();
			}
		}

		protected void onCancelled() {
			
		}
	}
	
	/**
	 *  This method will be execute when next or prev button is pressed. 
	 *  This is an asyncronical method to get the next o prev message in db 
	 *  then it checks if the message is unread or does not have body. If yes, this method 
	 *  will mark as read this message and to download the message body.
	 */
	@SuppressWarnings("rawtypes")
	private class getNextMessage extends AsyncTask<Void, Integer, Message> {
		private String userId;
		private int type;
		private String filter;
		private long date;
		private String lastId;

		/**
		 * Constructor of class.
		 * @param userId the id of the user selected.
		 * @param type represents if next (0) or prev (1).
		 * @param filter the list filter type selected
		 * @param date the date used as reference by the query
		 * @param lastId the last message id returned by the query
		 * @param position the current position.
		 */
		getNextMessage(String userId, int type, String filter, long date, String lastId, int position) {
			this.userId = userId;
			this.type = type;
			this.filter = filter;
			this.date = date;
			this.lastId = lastId;
		}

		@Override
		protected Message doInBackground(Void... args) {
			Message msg_aux = null;

			// query to get a message
			DBAdapter db = new DBAdapter(activity);
			db.open();
			// Type 0 looks up the next message and type 1 the previous one. Any other value
			// returns null.
			switch(type) {
				case 0:
					// The reference date goes to the query as a decimal string. Navigation is
					// relative to date and lastId, not to pos.
					msg_aux = db.getNextUserMessage(userId, String.valueOf(date), lastId, filter);
					break;
				case 1:
					msg_aux = db.getPrevUserMessage(userId, String.valueOf(date), lastId, filter);
					break;
			}
			db.close();

			return msg_aux;
		}

		protected void onProgressUpdate(Integer... status) {
		}

		protected void onPreExecute() {
			showDialog(2,"");
		}

		protected void onPostExecute(Message msg_aux) {
			if(msg_aux != null) {
				Logger.i(TAG, "Message aux print: " + msg_aux.toString());
				msg = msg_aux;
				Logger.i(TAG, "Message print: " + msg.toString());
				
				// pos moves only when a neighbour was found, by +1 for next (type 0) and -1 for
				// prev. A failed lookup leaves pos unchanged.
				if(type == 0)
					pos = pos + 1;
				else
					pos = pos - 1;
				
				if(!msg.isUnread() && msg.isBodyRead()) {
					mCallback.onMessageDisplayed(msg, pos);
					displayMessage();
					if(dlg != null)
						dlg.dismiss();
				} else {
					if(msg.isBodyRead()) {
						msg.setUnread(false);
						mCallback.onMessageDisplayed(msg, pos);
						displayMessage();
						markAsRead(msg);
					} else {
						msg.setUnread(false);
						mCallback.onMessageDisplayed(msg, pos);
						displayMessage();
						markAsReadService(msg);
						getMessageBody(msg);
					}
				}
			} else {
				// A null result means there is no neighbour in that direction, not an error. For
				// next, the forward swipe is disabled. For prev, only the dialog is closed. Unlike
				// getMessage, onError is never called here.
				if(type == 0)
					removeNextButton();
				
				if(dlg != null)
					dlg.dismiss();
			}
		}

		protected void onCancelled() {
			
		}
	}
	
	/**
     * This method displays a dialog according to the parameters passed.
     * @param dialogType Dialog type ID.
     * @param dialogMessage The message to display in the dialog.
     */
    private void showDialog(int dialogType, String dialogMessage) {
    	
    	// One dialog instance is reused across loads. onDestroy dismisses it and clears the field.
    	if(dlg == null)
    		dlg = new CustomDialog(activity);
    	
    	dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {   
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {   
                if(keyCode == KeyEvent.KEYCODE_BACK) {   
                	dlg.dismiss();
                	
                } 
                return true;  
            }
        });
    	
    	// For dialog type 2, the back-key listener set above is replaced. Back then tells the host
    	// through onBackWasPressed before dismissing. Returning true consumes every key, so the
    	// dialog's own back handling never runs.
    	switch (dialogType) {
	        case 2:
	        	
	        	dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {   
	                public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {   
	                    if(keyCode == KeyEvent.KEYCODE_BACK) {
	                    	mCallback.onBackWasPressed();
	                    	dlg.dismiss();
	                	}
	                    return true;  
	                }
	            });
	            break;
        }
    	dlg.showGVDialog(dialogType, dialogMessage);
    }
}
