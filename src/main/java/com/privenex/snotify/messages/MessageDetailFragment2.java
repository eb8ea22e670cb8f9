/*
 * Shows one stored message in a WebView with its sender, subject, date, state icon and any
 * attachment, and lets the user swipe to the next or previous message, favorite, reply, share or
 * open the sender's notifier. The message comes from the local database through one of two
 * AsyncTasks, chosen by which newInstance factory built the arguments. Once a message is loaded,
 * displayMessage binds the views. The read flag is synced locally and with the server, and a
 * missing body is fetched over the network. The fields msg, pos, count and dlg are shared by the
 * UI callbacks, the AsyncTasks and the request listeners, all on the main thread. The host
 * activity must implement DetailsListener, and it receives every navigation, state change and
 * error through that interface.
 */
package com.privenex.snotify.messages;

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
import android.view.MotionEvent;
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
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DownloadFile;
import com.privenex.snotify.asynctasks.MarkAsFavorite;
import com.privenex.snotify.asynctasks.MarkAsRead;
import com.privenex.snotify.asynctasks.StoreMessage;
import com.privenex.snotify.customElements.ObservableToolBar;
import com.privenex.snotify.customElements.ObservableWebView;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.notifiers.ShowNotifier;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.NotifiersRequests;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class MessageDetailFragment2 extends Fragment {
   /**
    * Set in onAttach, which runs before onCreateView, so initViews and the AsyncTasks can rely on
    * it for assets and database access.
    */
   private Activity activity;
   private static String TAG = "MessageDetailFragment";
   private View view;
   private ObservableToolBar toolBar;
   private LinearLayout ll_top;
   private ImageButton btn_share;
   private ImageButton btn_reply;
   private RelativeLayout ll_attachment;
   private Button btn_attachment;
   private ImageView iv_logo;
   private TextView tv_name;
   private TextView tv_date;
   private ObservableWebView tv_message;
   private TextView tv_subject;
   private TextView tv_size;
   private TextView tv_doc_name;
   /**
    * One lazily created dialog, reused for loading and error states and passed to the background
    * tasks. It is dismissed and cleared in onDestroy.
    */
   private CustomDialog dlg;
   private SimpleDateFormat timestamp;
   private ProgressBar progressBar;
   private ImageView iv_state;
   /**
    * Notifier id of the displayed message, captured in displayMessage so a later tap on the logo
    * can request that notifier.
    */
   private String notifier;
   private Message msg;
   private Typeface tf_reg, tf_bold;
   private FrameLayout fl_message;
   private FrameLayout fl_flip;
   /**
    * Index of the displayed message within the list of count messages. Swiping back is allowed
    * only while it is above zero, and swiping forward is disabled once pos + 1 reaches count.
    */
   private int pos;
   private int count;
   private ToggleButton tb_favorite;

   /**
    * Builds a fragment that opens one known message by id. Because no "type" key is stored,
    * onCreateView takes the getMessage path.
    */
   public static MessageDetailFragment2 newInstance(String messageId, int position, int count) {
      MessageDetailFragment2 dFrag = new MessageDetailFragment2();
      Bundle bundle = new Bundle();
      bundle.putString("messageId", messageId);
      bundle.putInt("position", position);
      bundle.putInt("count", count);
      dFrag.setArguments(bundle);
      return dFrag;
   }

   /**
    * Builds a fragment that searches for the neighbour of a reference message, given by its date
    * and lastId. type 0 looks for the next message and any other value looks for the previous one.
    * notifierId and filter are stored only when non-null, so onCreateView reads them back as null.
    */
   public static MessageDetailFragment2 newInstance(int position, int count, long date, String lastId, String notifierId, String filter, int type, boolean favorites) {
      MessageDetailFragment2 dFrag = new MessageDetailFragment2();
      Bundle bundle = new Bundle();
      bundle.putInt("position", position);
      bundle.putInt("count", count);
      bundle.putInt("type", type);
      bundle.putLong("date", date);
      bundle.putString("lastId", lastId);
      bundle.putBoolean("favorites", favorites);
      if (notifierId != null)
         bundle.putString("notifierId", notifierId);
      if (filter != null)
         bundle.putString("filter", filter);
      dFrag.setArguments(bundle);
      return dFrag;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      view = inflater.inflate(R.layout.fragment_msg_detail, container, false);
      initViews();
      timestamp = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
      // Both factories always store position and count. The casts unbox the stored Objects, so the
      // result would throw if a bundle came from elsewhere without these keys.
      int position = (Integer) getArguments().get("position");
      int count = (Integer) getArguments().get("count");
      // The presence of "type" is the switch between neighbour navigation and opening a message by
      // id.
      if (getArguments().containsKey("type")) {
         int type = (Integer) getArguments().get("type");
         long date = (Long) getArguments().get("date");
         String lastId = (String) getArguments().get("lastId");
         boolean favorites = (Boolean) getArguments().get("favorites");
         String notifierId = null;
         String filter = null;
         if (getArguments().containsKey("notifierId"))
            notifierId = (String) getArguments().get("notifierId");
         if (getArguments().containsKey("filter"))
            filter = (String) getArguments().get("filter");
         if (type == 0)
            getNextMessage(notifierId, filter, date, lastId, position, count, favorites);
         else
            getPrevMessage(notifierId, filter, date, lastId, position, count, favorites);
      }
      else {
         String messageId = (String) getArguments().get("messageId");
         getMessage(messageId, position, count);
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
      // The dialog holds the activity window, so it is closed here, and the field is nulled so
      // showDialog would build a new one.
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

   // Container Activity must implement this interface
   public interface DetailsListener {
      /**
       * Raised by a forward swipe, with the displayed message and its position. The host decides
       * what to show next.
       */
      public void onNextPressed(Message msg, int pos);

      public void onPrevPressed(Message msg, int pos);

      /**
       * Raised by the reply button, which displayMessage shows only for incoming messages.
       */
      public void onReplyPressed(Message msg, int pos);

      /**
       * Raised when Back is pressed while a type-2 dialog is showing, just before that dialog is
       * dismissed.
       */
      public void onBackWasPressed();

      /**
       * Raised after a message is loaded and before its views are bound, in every branch of both
       * loading tasks.
       */
      public void onMessageDisplayed(Message msg, int pos);

      /**
       * Raised only after the server accepts a favorite change, once the local write has been
       * started.
       */
      public void onMessageChanged(Message msg, int pos);

      /**
       * Raised only when the server accepts the read request from markAsRead or markAsReadService.
       */
      public void onMessageRead();

      /**
       * Raised when getMessage finds no row for the requested id.
       */
      public void onError();
   }

   private DetailsListener mCallback;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      this.activity = activity;
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
         // The cast enforces the interface contract at attach time, so later calls through
         // mCallback need no null or type checks.
         mCallback = (DetailsListener) activity;
      }
      catch (ClassCastException e) {
         throw new ClassCastException(activity.toString() + " must implement MessagesListener");
      }
   }

   @Override
   public void onHiddenChanged(boolean hidden) {
   }

   public String getMessageId() {
      return msg != null ? msg.getId() : null;
   }

   public Message getMessage() {
      if (msg != null)
         return msg;
      else
         return null;
   }

   @Override
   public void setMenuVisibility(final boolean visible) {
      super.setMenuVisibility(visible);
   }

   /**
    * Swaps in a swipe listener that ignores forward swipes. displayMessage uses it when the
    * displayed message is the last one, and getNextMessage uses it when no next row exists.
    */
   public void removeNextButton() {
      tv_message.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {
         @Override
         public void onSwipeNext() {
         }

         @Override
         public void onSwipePrev() {
            if (pos > 0)
               MessageDetailFragment2.this.prev();
         }

         @Override
         public void onClick() {
         }
      });
   }

   /**
    * Reinstates forward swiping. Backward swiping stays limited to pos > 0 in both listeners.
    */
   public void restoreNextButton() {
      tv_message.setDiagonalTouchListener(new ObservableWebView.DiagonalTouchListener() {
         @Override
         public void onSwipeNext() {
            MessageDetailFragment2.this.next();
         }

         @Override
         public void onSwipePrev() {
            if (pos > 0)
               MessageDetailFragment2.this.prev();
         }

         @Override
         public void onClick() {
         }
      });
   }

   private void initViews() {
      // Loads the fonts from the app's assets. This needs activity, which onAttach has already
      // set.
      tf_reg = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Regular.otf");
      tf_bold = Typeface.createFromAsset(activity.getAssets(), "ProximaNova-Bold.otf");
      iv_logo = (ImageView) view.findViewById(R.id.iv_logo);
      tv_name = (TextView) view.findViewById(R.id.tv_name);
      tv_date = (TextView) view.findViewById(R.id.tv_date);
      tv_message = (ObservableWebView) view.findViewById(R.id.tv_message);
      tv_subject = (TextView) view.findViewById(R.id.tv_subject);
      tv_size = (TextView) view.findViewById(R.id.tv_size);
      tv_doc_name = (TextView) view.findViewById(R.id.tv_doc_name);
      ll_attachment = (RelativeLayout) view.findViewById(R.id.ll_attachment);
      btn_attachment = (Button) view.findViewById(R.id.btn_attachment);
      progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
      fl_message = (FrameLayout) view.findViewById(R.id.fl_message);
      fl_flip = (FrameLayout) view.findViewById(R.id.fl_flip);
      iv_state = (ImageView) view.findViewById(R.id.iv_state);
      tb_favorite = (ToggleButton) view.findViewById(R.id.tb_favorite);
      ll_top = (LinearLayout) view.findViewById(R.id.ll_top);
      toolBar = (ObservableToolBar) view.findViewById(R.id.toolBar);
      btn_share = (ImageButton) view.findViewById(R.id.btn_share);
      btn_reply = (ImageButton) view.findViewById(R.id.btn_reply);
      tv_name.setTypeface(tf_reg);
      tv_date.setTypeface(tf_bold);
      tv_size.setTypeface(tf_reg);
      tv_subject.setTypeface(tf_bold);
   }

   @SuppressLint("NewApi")
   private void displayMessage() {
      hideToolBar();
      // Example: with count 6, pos 5 gives 5 + 1 >= 6, so forward swipes are turned off. pos 4
      // gives 5 < 6, so they stay on.
      if ((pos + 1) >= count)
         removeNextButton();
      else
         restoreNextButton();
      btn_share.setVisibility(View.VISIBLE);
      // Incoming and outgoing messages get different state icons. Favoriting and replying are
      // offered only on incoming ones.
      if (msg.getType().equals(Message.MessageType.INCOMING)) {
         iv_state.setImageResource(R.drawable.msg_state_recv);
         tb_favorite.setVisibility(View.VISIBLE);
         btn_reply.setVisibility(View.VISIBLE);
      }
      else {
         iv_state.setImageResource(R.drawable.msg_state_sent);
         tb_favorite.setVisibility(View.GONE);
         btn_reply.setVisibility(View.GONE);
      }
      if (msg.getName() != null)
         tv_name.setText(msg.getName());
      if (msg.getSubject() != null)
         tv_subject.setText(msg.getSubject());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         tv_message.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      tv_message.activateGestureDetector(activity);
      toolBar.activateGestureDetector(activity);
      // The body is shown with JavaScript off, pinch zoom without on-screen controls, and
      // wide-viewport overview scaling, so HTML bodies fit the screen.
      tv_message.getSettings().setJavaScriptEnabled(false);
      tv_message.getSettings().setSupportZoom(true);
      tv_message.getSettings().setBuiltInZoomControls(true);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         tv_message.getSettings().setDisplayZoomControls(false);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
         tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
      else
         tv_message.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
      tv_message.getSettings().setMinimumFontSize(30);
      tv_message.getSettings().setLoadWithOverviewMode(true);
      tv_message.getSettings().setUseWideViewPort(true);
      // Returning false lets the WebView still handle scrolling and zooming. The listener only
      // looks at the hit-test result, and for the PHONE_TYPE case it opens the extra text as a
      // maps query.
      tv_message.setOnTouchListener(new View.OnTouchListener() {
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            WebView.HitTestResult hr = ((WebView) v).getHitTestResult();
            if (hr.getType() == WebView.HitTestResult.PHONE_TYPE) {
               String map = "http://maps.google.com/maps?q=" + hr.getExtra().toString();
               Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(map));
               startActivity(intent);
            }
            return false;
         }
      });
      // A null body means it has not been fetched yet. In that case the WebView stays empty here
      // and getMessageBody fills it later.
      if (msg.getMessage() != null) {
         tv_message.setWebViewClient(new Callback());
         try {
            // URLEncoder encodes spaces as '+', so they are turned back into spaces before
            // loadData. A literal '+' in the body is encoded as %2B and is not affected.
            tv_message.loadData(URLEncoder.encode(msg.getMessage(), "utf-8").replaceAll("\\+", " "),
            "text/html; charset=utf-8", null);
         }
         catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }
      if (msg.isHasDocument())
         showAttachment();
      else
         ll_attachment.setVisibility(View.GONE);
      String date = timestamp.format(msg.getDate());
      tv_date.setText(date);
      ImageLoader imageLoader = new ImageLoader(activity, R.drawable.notifier_logo);
      notifier = msg.getNotifierId();
      // The logo URL carries the session's mobile, prefix and hash code plus the notifier id, and
      // asks for a thumbnail. The drawable given to ImageLoader is its placeholder.
      imageLoader.DisplayImage(ConnectionConfig.getEnvironment() + "notifier/logo?mobile=" + SessionInfo.getMobile() + "&prefix=" +
            SessionInfo.getPrefix() + "&code=" + SessionInfo.getHashCode() + "&notifier=" + notifier + "&thumbnail=1",
            iv_logo, null);
      iv_logo.setOnClickListener(new View.OnClickListener() {
         public void onClick(View v) {
            getNotifier();
         }
      });
      tb_favorite.setChecked(msg.isFavorite());
      // The toggle has already flipped when this runs, so isChecked is the requested new state.
      // sendFavorite reverts it if the server refuses.
      tb_favorite.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View arg0) {
            msg.setFavorite(tb_favorite.isChecked());
            sendFavorite(tb_favorite.isChecked(), msg, pos);
         }
      });
      btn_reply.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            mCallback.onReplyPressed(msg, pos);
         }
      });
      btn_share.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            share();
         }
      });
   }

   private void hideToolBar() {
      toolBar.setVisibility(View.GONE);
   }

   public void deleteWebView() {
      tv_message.setVisibility(View.GONE);
   }

   /**
    * Shows the type-2 dialog, requests the notifier by the stored id, and opens ShowNotifier for
    * result only if the activity is still alive. A failed request turns the dialog into an error
    * with the parsed status text.
    */
   public void getNotifier() {
      showDialog(2, "");
      NotifiersRequests.getNotifier(notifier, new RequestListener<Notifier>() {
         @Override
         public void onComplete(CustomResponse<Notifier> response) {
            if (dlg != null)
               dlg.dismiss();
            if (activity != null && !activity.isFinishing()) {
               Intent i = new Intent(activity, ShowNotifier.class);
               i.putExtra("notifier", response.getContent());
               i.putExtra("position", 0);
               activity.startActivityForResult(i, CustomApplication.SHOW_NOTIFIER_SCREEN_REQCODE);
            }
         }

         @Override
         public void onError(CustomError error) {
            showDialog(1, Utils.parseErrorCodes(activity, error.getStatusCode()));
         }
      });
   }

   private void showAttachment() {
      ll_attachment.setVisibility(View.VISIBLE);
      // The whole-MB quotient picks the unit. If getDocSize is an integer type, this is integer
      // division, so for example 3,500,000 bytes gives 3 and is shown as 3.34 MBytes, while
      // 500,000 bytes gives 0 and is shown as 488.28 KBytes.
      if (msg.getDocSize() / (1024 * 1024) > 0) {
         // "##.##" keeps at most two decimals and drops trailing zeros.
         DecimalFormat df = new DecimalFormat("##.##");
         float size = (float) msg.getDocSize() / (1024 * 1024);
         tv_size.setText(df.format(size) + "MBytes");
      }
      else {
         DecimalFormat df = new DecimalFormat("##.##");
         float size = (float) msg.getDocSize() / (1024);
         tv_size.setText(df.format(size) + "KBytes");
      }
      if (msg.getDocName() != null)
         tv_doc_name.setText(msg.getDocName());
      else
         tv_doc_name.setText("");
      btn_attachment.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            showPopupMenu(v, AttachmentType.DOWNLOAD);
         }
      });
   }

   private enum AttachmentType {
      PREVIEW, DOWNLOAD;
   }

   /**
    * Inflates a different menu for each attachment action. Both menus are handled by one listener,
    * which builds the download URL from the session credentials and the message id.
    */
   public void showPopupMenu(View v, AttachmentType type) {
      PopupMenu popupMenu = new PopupMenu(activity, v);
      switch (type) {
         case PREVIEW:
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu, popupMenu.getMenu());
            break;
         case DOWNLOAD:
            popupMenu.getMenuInflater().inflate(R.menu.popup_menu2, popupMenu.getMenu());
            break;
         default:
            break;
      }
      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
         @Override
         public boolean onMenuItemClick(MenuItem item) {
            String urlFile = ConnectionConfig.getEnvironment() + "message/file?mobile=" + SessionInfo.getMobile() + "&prefix=" + SessionInfo.getPrefix()
                  + "&code=" + SessionInfo.getHashCode() + "&message=" + msg.getId();
            switch (item.getItemId()) {
               case R.id.popup_preview:
                  // Content types containing a generic download type are rewritten to
                  // application/pdf before DownloadFile runs. The rewrite also changes msg, so
                  // later taps see the new type.
                  if (msg.getDocumentType() != null &&
                      (msg.getDocumentType().contains("application/x-download") || msg.getDocumentType().contains("application/download")))
                     msg.setDocumentType("application/pdf");
                  new DownloadFile(CustomApplication.ActionType.PREVIEW, activity, msg.getDocumentType(), msg.getDocName(), urlFile, dlg).execute();
                  break;
               case R.id.popup_share:
                  if (msg.getDocumentType() != null &&
                      (msg.getDocumentType().contains("application/x-download") || msg.getDocumentType().contains("application/download")))
                     msg.setDocumentType("application/pdf");
                  new DownloadFile(CustomApplication.ActionType.SHARE, activity, msg.getDocumentType(), msg.getDocName(), urlFile, dlg).execute();
                  break;
               default:
                  break;
            }
            // The toast shows the tapped item's title for every item, handled or not.
            Toast.makeText(activity, item.toString(), Toast.LENGTH_LONG).show();
            return true;
         }
      });
      popupMenu.show();
   }

   private void prev() {
      mCallback.onPrevPressed(msg, pos);
   }

   private void next() {
      mCallback.onNextPressed(msg, pos);
   }

   public void share() {
      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      // Without a body (not fetched yet, or its download failed) the text the push brought is shared.
      shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg.getMessage() != null ? msg.getMessage() : msg.getDescription()));
      shareIntent.setType("text/html");
      activity.startActivity(Intent.createChooser(shareIntent, activity.getResources().getText(R.string.send_to)));
   }

   /**
    * Records count and the starting position before the task runs, because the task moves pos by
    * one only after it finds a row.
    */
   public void getNextMessage(String notifierId, String filter, long date, String lastId, int position, int count, boolean favorites) {
      this.count = count;
      this.pos = position;
      new getNextMessage(notifierId, 0, filter, date, lastId, position, favorites).execute();
   }

   public void getPrevMessage(String notifierId, String filter, long date, String lastId, int position, int count, boolean favorites) {
      this.count = count;
      this.pos = position;
      // Reuses the getNextMessage task with type 1, which selects the previous-message queries.
      new getNextMessage(notifierId, 1, filter, date, lastId, position, favorites).execute();
   }

   /**** SERVICE REQUESTS ****/
   protected void sendFavorite(boolean isFavorite, final Message m, final int p) {
      showDialog(2, "");
      m.setFavorite(isFavorite);
      MessagesRequests.favorite(m.getId(), new RequestListener() {
         @Override
         public void onComplete(CustomResponse response) {
            if (dlg != null)
               dlg.dismiss();
            //db thread
            new MarkAsFavorite(m, activity, false, dlg).execute();
            mCallback.onMessageChanged(m, p);
         }

         @Override
         public void onError(CustomError error) {
            if (dlg != null)
               dlg.dismiss();
            //revert changes
            m.setFavorite(!isFavorite);
            // The fragment may already show another message by the time the answer arrives, so the
            // toggle is flipped back only if the failed message is still displayed.
            if (msg.getId().equals(m.getId()))
               tb_favorite.setChecked(!tb_favorite.isChecked());
         }
      });
   }

   /**
    * Closes any open dialog, stores the message's cleared unread state with MarkAsRead, and then
    * tells the server. If the server fails, the message is flagged unread again and stored again.
    */
   private void markAsRead(final Message m) {
      Logger.i(TAG, "Read message: " + m.toString());
      if (dlg != null)
         dlg.dismiss();
      //thread to store data:
      new MarkAsRead(m, activity, dlg, true).execute();
      MessagesRequests.read(m.getId(), new RequestListener() {
         @Override
         public void onComplete(CustomResponse response) {
            //ok response
            mCallback.onMessageRead();
         }

         @Override
         public void onError(CustomError error) {
            m.setUnread(true);
            new MarkAsRead(m, activity, dlg, false).execute();
         }
      });
   }

   /**
    * This marks the message read on the server only. The local write comes from the StoreMessage
    * in getMessageBody once the body arrives, and that copy already has unread cleared. If the
    * server refuses, the message is flagged unread again and stored, as in markAsRead.
    */
   private void markAsReadService(final Message m) {
      Logger.i(TAG, "Read message: " + m.toString());
      if (dlg != null)
         dlg.dismiss();
      MessagesRequests.read(m.getId(), new RequestListener() {
         @Override
         public void onComplete(CustomResponse response) {
            //ok response
            mCallback.onMessageRead();
         }

         @Override
         public void onError(CustomError error) {
            m.setUnread(true);
            new MarkAsRead(m, activity, dlg, false).execute();
         }
      });
   }

   /**
    * Sets count and pos directly, because in this mode the position of the requested message is
    * already known.
    */
   public void getMessage(String messageId, int position, int count) {

      this.count = count;
      this.pos = position;
      new getMessage(messageId).execute();
   }

   /**
    * Fetches the body from the server into the current msg, marks the body as fetched, stores it,
    * and loads it into the WebView. With no content or on error, a bundled error page is shown and
    * the progress bar is hidden.
    */
   private void getMessageBody(Message message) {
      showDialog(2, "");
      MessagesRequests.getMessage(message.getId(), new RequestListener<Message>() {
         @Override
         public void onComplete(CustomResponse<Message> response) {
            Logger.v("DISPLAY MESSAGE", "Descargando body");
            if (response.getContent() != null) {
               // Only the body is copied from the response. The rest of msg, including the unread
               // flag already cleared by the caller, is what StoreMessage saves.
               msg.setMessage(response.getContent().getMessage());
               msg.setBodyRead(true);
               new StoreMessage(msg, activity).execute();
               tv_message.setWebViewClient(new Callback());
               try {
                  tv_message.loadData(URLEncoder.encode(msg.getMessage(),
                     "utf-8").replaceAll("\\+", " "),
                     "text/html; charset=utf-8", null);
               } catch (UnsupportedEncodingException e) {
                  e.printStackTrace();
               }
            }
            else {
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
    * Creates the dialog on first use. It then installs a key listener that only dismisses on Back.
    * For type 2 that listener is replaced by one that also tells the host, and every key is
    * consumed either way.
    */
   private void showDialog(int dlgtype, String message) {
      if (dlg == null)
         dlg = new CustomDialog(activity);
      dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
         @Override
         public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK)
               dlg.dismiss();
            return true;
         }
      });
      switch (dlgtype) {
         case 2:
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
               @Override
               public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                  if (keyCode == KeyEvent.KEYCODE_BACK) {
                     mCallback.onBackWasPressed();
                     dlg.dismiss();
                  }
                  return true;
               }
            });
            break;
      }
      // Types 1 and 2 are the two used here: type 2 with empty text while work is in progress, and
      // type 1 with a parsed error message.
      dlg.showGVDialog(dlgtype, message);
   }

   /**** AsyncTask database queries ****/
   private class getNextMessage extends AsyncTask<Void, Integer, Message> {
      private String notifierId;
      private String filter;
      private long date;
      private String lastId;
      private boolean favorites;
      private int type;

      getNextMessage(String notifierId, int type, String filter, long date, String lastId, int position, boolean favorites) {
         this.notifierId = notifierId;
         this.type = type;
         this.filter = filter;
         this.date = date;
         this.favorites = favorites;
         this.lastId = lastId;
      }

      @Override
      protected Message doInBackground(Void... params) {
         Message msg_aux = null;
         DBAdapter db = new DBAdapter(activity);
         db.open();
         switch (type) {
            case 0:
               if (favorites == false)
                  msg_aux = db.getNextMessage(notifierId, String.valueOf(date), lastId, filter);
               else
                  msg_aux = db.getNextMessageFavorite(String.valueOf(date), lastId, filter);
               break;
            case 1:
               if (favorites == false)
                  msg_aux = db.getPrevMessage(notifierId, String.valueOf(date), lastId, filter);
               else
                  msg_aux = db.getPrevMessageFavorite(String.valueOf(date), lastId, filter);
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
         showDialog(2, "");
      }

      /**
       * Each branch reports the message and binds the views. An already-read message with its body
       * needs nothing more. A stored body with an unread flag is marked read locally and on the
       * server. A message without a body is marked read on the server only, and then its body is
       * fetched.
       */
      @Override
      protected void onPostExecute(Message msg_aux) {
         if (msg_aux != null) { //We hasve a message
            Logger.i(TAG, "Message aux print: " + msg_aux.toString());
            msg = msg_aux;
            Logger.i(TAG, "Message print: " + msg.toString());
            // Example: starting at position 4, a found next message becomes pos 5 and a found
            // previous one becomes pos 3. When nothing is found, pos is left as it was.
            if (type == 0)
               pos = pos + 1;
            else
               pos = pos - 1;
            //if the message is unread, mark it as read and send the request.
            if (msg.isUnread() == false && msg.isBodyRead()) {
               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               if (dlg != null)
                  dlg.dismiss();
            }
            else if (msg.isBodyRead()) { //unread flag, store and make service call for mark as read
               msg.setUnread(false);
               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               markAsRead(msg);
            }
            else {
               msg.setUnread(false);
               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               markAsReadService(msg);
               getMessageBody(msg);
            }
         }
         else {
            // No row in the forward direction means there is no next message, so forward swiping
            // is turned off. A missing previous row only closes the dialog.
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
    * Loads one message by id from the local database and sends it through the same three
    * read-state branches as getNextMessage. pos is not changed, and a missing row is reported to
    * the host.
    */
   private class getMessage extends AsyncTask<Void, Integer, Message> {
      private String messageId;

      getMessage(String messageId) {
         this.messageId = messageId;
      }

      @Override
      protected Message doInBackground(Void... params) {
         DBAdapter db = new DBAdapter(activity);
         db.open();
         Message msg_aux = db.getMessage(messageId);
         db.close();
         return msg_aux;
      }

      @Override
      protected void onProgressUpdate(Integer... values) {
      }

      @Override
      protected void onPreExecute() {
         showDialog(2, "");
      }

      @Override
      protected void onPostExecute(Message msg_aux) {
         if (msg_aux != null) { //We hasve a message
            msg = msg_aux;
            //if the message is unread, mark it as read and send the request.
            if (msg.isUnread() == false && msg.isBodyRead()) {
               Logger.v("DISPLAY MESSAGE", msg.getMessage());

               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               if (dlg != null)
                  dlg.dismiss();
            }
            else if (msg.isBodyRead()) { //unread flag, store and make service call for mark as read
               msg.setUnread(false);
               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               Logger.v("DISPLAY MESSAGE", msg.getMessage());
               markAsRead(msg);
            }
            else {
               msg.setUnread(false);
               mCallback.onMessageDisplayed(msg, pos);
               displayMessage();
               markAsReadService(msg);
               getMessageBody(msg);
            }
         }
         else {
            mCallback.onError();
         }
      }

      @Override
      protected void onCancelled() {
      }
   }

   /****** INNER CLASSES **********/
   private class Callback extends WebViewClient {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
         try {
            // Plain http links open in an external viewer, and returning true stops the WebView
            // from loading them. Any other scheme except "map:" returns false and loads in place.
            if (url != null && url.startsWith("http://")) {
               view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
               return true;
            }
            else if (url.startsWith("map:")) {
               // Drops the four-character "map:" prefix and uses the rest as a maps query. For
               // example, "map:Central Station" becomes a query for "Central Station".
               String uri = "http://maps.google.com/maps?q=" + url.substring(4);
               Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
               startActivity(intent);
               return true;
            }
         }
         catch (Exception e) {
            e.printStackTrace();
            return false;
         }
         return false;
      }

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
   }
}
