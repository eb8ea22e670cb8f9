/*
 * Backs the messages list: each Message is bound to a row_message view, and rows can be checked
 * and deleted. getView inflates a row once and stores its child views in a MessageCell as the
 * view's tag. When Android hands the row back for reuse, getView rebinds it from that cell.
 * Checked rows are kept in this adapter as positions in the message list and are reported to the
 * fragment through itemChecked. A delete first goes to the server through
 * MessagesRequests.adminDelete; only on success does it run a local DeleteUserMessage(s) task,
 * drop the rows, refresh the list and notify the fragment. One CustomDialog is shared for the
 * progress and error dialogs.
 */
package com.privenex.snotify.users;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DeleteUserMessage;
import com.privenex.snotify.asynctasks.DeleteUserMessages;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.server_requests.MessagesRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MsgFragListAdapter extends BaseAdapter {

    /**
     * Log tag passed to Logger.
     */
    private static String TAG = "MsgFragListAdapter";
    /**
     * Day-month-year format, used by getDate for messages not from today; built with the default
     * locale.
     */
    private SimpleDateFormat timestamp;
    /**
     * Hour-minute-second format, used by getDate for messages from today.
     */
    private SimpleDateFormat timestamp2;
    /**
     * The same list object the caller passed in, not a copy, so adds and removes here change the
     * caller's list too.
     */
    private ArrayList<Message> messages;
    /**
     * Holds positions (indexes into messages), not message ids. Any removal shifts the indexes, so
     * removeElement and the bulk delete success path clear this list.
     */
    private ArrayList<Integer> checked;
    /**
     * May be null when passed in; showDialog creates it on first use, and the request callbacks
     * check for null before dismissing it.
     */
    private CustomDialog dlg;
    private Activity activity;
    private Context ctx;
    private Typeface tf_reg;
    private Typeface tf_bold;
    /**
     * Receives selection, detail, deletion and back-press callbacks.
     */
    private MessagesListFragment frag;

    /**
     * Both ctx and activity hold the same Activity. The two fonts are loaded from assets once
     * here, so rows don't load them on every bind.
     */
    public MsgFragListAdapter(Activity act, ArrayList<Message> messages, CustomDialog dlg, MessagesListFragment frag) {
        this.ctx = act;
        this.activity = act;
        this.messages = messages;
        this.dlg = dlg;
        timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Logger.i(TAG, timestamp.getTimeZone().toString());
        tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
        tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");
        this.frag = frag;
        checked = new ArrayList<>();

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows rather than failing.
        if (messages != null) {
            return messages.size();
        } else {
            return 0;
        }
    }

    @Override
    public Message getItem(int position) {
        // A null list gives null; otherwise an out-of-range position throws from ArrayList.get.
        if (messages != null) {
            return messages.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position, so it changes whenever earlier rows are removed.
        return Long.valueOf(position);
    }

    /**
     * Gathers each checked message and its id in the order they were checked, then hands both
     * lists to the bulk delete. With nothing checked it still calls deleteMessages, with empty
     * lists.
     */
    public void removeChecked() {
        ArrayList<Message> m = new ArrayList<Message>();
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            m.add(messages.get(checked.get(i)));
            ids.add(messages.get(checked.get(i)).getId());
        }
        deleteMessages(ids, m);
    }

    /**
     * Shows dialog type 2 while adminDelete runs. On success, the same message objects are removed
     * from the list, deleted locally by DeleteUserMessages, and then passed to the fragment. On
     * failure, the status code is turned into text and shown as dialog type 1.
     */
    private void deleteMessages(ArrayList<String> ids, final ArrayList<Message> m) {
        showDialog(2, "");
        MessagesRequests.adminDelete(ids, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                // removeAll matches by equals, so every entry equal to a selected message is
                // removed, not just the checked index.
                messages.removeAll(m);
                new DeleteUserMessages(m, ctx, dlg).execute();
                // Cleared after removal because the stored positions no longer point at the same
                // messages.
                checked.clear();
                notifyDataSetChanged();
                frag.onMessagesDeleted(m);
            }

            @Override
            public void onError(CustomError error) {
                //Notify error
                showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
            }
        });
    }

    /**
     * Single-message version of the delete. The row is removed by the position captured when the
     * row was bound, and removeElement then refreshes the list and tells the fragment.
     */
    private void deleteMessage(final int position, final String id) {
        showDialog(2, "");
        ArrayList<String> list = new ArrayList<>();
        list.add(id);
        MessagesRequests.adminDelete(list, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                if (dlg != null) {
                    dlg.dismiss();
                }
                new DeleteUserMessage(id, ctx, dlg).execute();
                removeElement(position);
            }

            @Override
            public void onError(CustomError error) {
                //Notify error
                showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
            }
        });
    }

    /**
     * Adds every index from 0 to size-1 that is not already present; contains prevents duplicates.
     * For example, with three messages and checked [1], the result is [1, 0, 2].
     */
    public void selectAll(){
        for (int i = 0; i < messages.size(); i++) {
            if (!checked.contains(i)) {
                checked.add(i);
            }
        }
        notifyDataSetChanged();
    }

    public boolean areItemsChecked(){
        return !checked.isEmpty();
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final Message message = messages.get(position);
        final int pos = position;
        View result;
        if (convertView == null) {

            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final FrameLayout view = (FrameLayout) li.inflate(R.layout.row_message, null);
            final RelativeLayout front = (RelativeLayout) view.findViewById(R.id.rl_front);
            final LinearLayout back = (LinearLayout) view.findViewById(R.id.ll_back);
            final TextView tv_title = (TextView) view.findViewById(R.id.textView1);
            final TextView tv_description = (TextView) view.findViewById(R.id.textView2);
            final TextView tv_date = (TextView) view.findViewById(R.id.textView3);
            final RelativeLayout rl_middle = (RelativeLayout) view.findViewById(R.id.rl_messages_middle);
            final ToggleButton tb_favorite = (ToggleButton) view.findViewById(R.id.btn_message_favorite);
            final ImageView iv_state = (ImageView) view.findViewById(R.id.iv_messages);
            final LinearLayout ll_state = (LinearLayout) view.findViewById(R.id.ll_message_state);
            final ImageView iv_attachment = (ImageView) view.findViewById(R.id.iv_attachment_flag);
            final Button btn_delete = (Button) view.findViewById(R.id.btn_row_delete);
            final CheckBox cb_clean = (CheckBox) view.findViewById(R.id.cb_clean);

            // Starts as the unread background; it is replaced below for read or outgoing messages
            // and stored in the cell.
            int background = R.drawable.message_bg;
            // The back layer is yellow and hidden, and the favorite toggle is hidden, until
            // something else reveals them.
            back.setBackgroundColor(ctx.getResources().getColor(R.color.yellow_color));
            back.setVisibility(View.INVISIBLE);
            tb_favorite.setVisibility(View.INVISIBLE);

            // Incoming messages get the closed-envelope icon; every other type gets the in-use
            // icon.
            if(message.getType().equals(Message.MessageType.INCOMING)) {
                iv_state.setImageResource(R.drawable.icon_message_closed);
            } else {
                iv_state.setImageResource(R.drawable.icon_message_in_use_new);
            }
            if(message.isHasDocument()) {
                iv_attachment.setVisibility(View.VISIBLE);
            } else {
                iv_attachment.setVisibility(View.GONE);
            }
            tv_title.setTypeface(tf_bold);
            tv_description.setTypeface(tf_reg);
            tv_date.setTypeface(tf_bold);

            // An empty or invalid subject falls back to the no_title string.
            if (Utils.isValidString(message.getSubject())) {
                tv_title.setText(message.getSubject());
            } else {
                tv_title.setText(R.string.no_title);
            }

            // Read messages and outgoing messages use the read background and a regular-weight
            // title. Only unread incoming messages keep the bold title set just above.
            if (!message.isUnread() || message.getType().equals(Message.MessageType.OUTGOING)) {
                front.setBackgroundResource(R.drawable.message_bg_read);
                background = R.drawable.message_bg_read;
                tv_title.setTypeface(tf_reg);
            }
            // A null description leaves the layout's default text here; the recycled branch clears
            // it to "" instead.
            if (message.getDescription() != null) {
                tv_description.setText(message.getDescription());
            }
            tv_date.setText(getDate(message.getDate()));

            tv_date.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDetails(message, pos);
                }
            });

            rl_middle.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDetails(message, pos);
                }
            });

            // Restores the check state from the checked list, which is how selectAll and
            // clearChecked show up after notifyDataSetChanged.
            cb_clean.setChecked(checked.contains(pos));
            // A CheckBox toggles itself before onClick runs, so isChecked already gives the new
            // state here.
            cb_clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cb_clean.isChecked()) {
                        checked.add(pos);
                    } else {
                        // Integer.valueOf makes this the remove(Object) overload, which removes
                        // the value pos. A bare int would call remove(index) and drop the wrong
                        // entry.
                        checked.remove(Integer.valueOf(pos));
                    }
                    frag.itemChecked(cb_clean.isChecked(), pos);
                }
            });

            // Tapping the state area toggles the box by hand, then does the same bookkeeping as a
            // direct tap on the box.
            ll_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb_clean.setChecked(!cb_clean.isChecked());
                    if (cb_clean.isChecked()) {
                        checked.add(pos);
                    } else {
                        checked.remove(Integer.valueOf(pos));
                    }
                    frag.itemChecked(cb_clean.isChecked(), pos);
                }
            });

            btn_delete.setTypeface(tf_bold);
            // The position is kept in the button's tag and read back on click, rather than
            // captured in the listener.
            btn_delete.setTag(pos);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow((Integer) btn_delete.getTag(), message.getId());
                }
            });


            // MessageCell keeps references to this row's views and its position; storing it as the
            // view tag lets the reuse branch skip findViewById.
            final  MessageCell cell = new MessageCell(front, back, Long.valueOf(position));
            cell.setToggleButton(tb_favorite);
            cell.setTitle(tv_title);
            cell.setBackground(background);
            cell.setDescription(tv_description);
            cell.setDate(tv_date);
            cell.setMiddleLayout(rl_middle);
            cell.setImageView(iv_state);
            cell.setAttachment(iv_attachment);
            cell.setCheckBox(cb_clean);
            cell.setDelete(btn_delete);
            cell.setStateLayout(ll_state);
            view.setTag(cell);

            result = view;
        } else {
            final MessageCell cell = (MessageCell) convertView.getTag();
            // A recycled row may still show the previous row's back layer or favorite toggle, so
            // they are hidden again and the date is made visible.
            cell.getBackView().setVisibility(View.INVISIBLE);
            cell.getDate().setVisibility(View.VISIBLE);
            cell.getToggleButton().setVisibility(View.INVISIBLE);

            if(message.getType().equals(Message.MessageType.INCOMING)) {
                cell.getImageView().setImageResource(R.drawable.icon_message_closed);
            } else {
                cell.getImageView().setImageResource(R.drawable.icon_message_in_use_new);
            }

            if(message.isHasDocument()) {
                cell.getAttachment().setVisibility(View.VISIBLE);
            } else {
                cell.getAttachment().setVisibility(View.GONE);
            }

            if (Utils.isValidString(message.getSubject())) {
                cell.getTitle().setText(message.getSubject());
            } else {
                cell.getTitle().setText(R.string.no_title);
            }

            // The inverse of the new-row condition: only unread incoming messages get the bold
            // title and the unread background.
            if (message.isUnread() && message.getType().equals(Message.MessageType.INCOMING)) {
                cell.setBackground(R.drawable.message_bg);
                cell.getTitle().setTypeface(tf_bold);
            } else {
                cell.setBackground(R.drawable.message_bg_read);
                cell.getTitle().setTypeface(tf_reg);
                // Read rows get 5 px of horizontal padding on the front view.
                cell.getFrontView().setPadding(5, 0, 5, 0);
            }
            if (message.getDescription() != null) {
                cell.getDescription().setText(message.getDescription());
            } else {
                // Clears text left over from the row's previous message.
                cell.getDescription().setText("");
            }
            cell.getDate().setText(getDate(message.getDate()));
            // Listeners are replaced on every bind so they capture this row's message and
            // position, not those of the row it was recycled from.
            cell.getDate().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDetails(message, pos);
                }
            });

            cell.getMiddleLayout().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDetails(message, pos);
                }
            });

            cell.getCheckBox().setChecked(checked.contains(pos));
            cell.getCheckBox().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cell.getCheckBox().isChecked()) {
                        checked.add(pos);
                    } else {
                        checked.remove(Integer.valueOf(pos));
                    }
                    frag.itemChecked(cell.getCheckBox().isChecked(), pos);
                }
            });

            cell.getStateLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cell.getCheckBox().setChecked(!cell.getCheckBox().isChecked());
                    if (cell.getCheckBox().isChecked()) {
                        checked.add(pos);
                    } else {
                        checked.remove(Integer.valueOf(pos));
                    }
                    frag.itemChecked(cell.getCheckBox().isChecked(), pos);
                }
            });

            cell.getDelete().setTag(pos);
            cell.getDelete().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow((Integer) cell.getDelete().getTag(), message.getId());
                }
            });

            result = convertView;
        }

        return result;
    }

    public void addElement(Message value) {
        // Messages already in the list by equals are skipped. Open items are closed whether or not
        // anything was added.
        if (!messages.contains(value)) {
            messages.add(value);
            notifyDataSetChanged();
        }
        closeOpenedItems();
    }

    public void addElements(ArrayList<Message> values) {
        // Each value is checked against the list as it grows, so duplicates inside values are also
        // skipped. The list is refreshed once at the end.
        for (int i = 0; i < values.size(); i++) {
            if (!messages.contains(values.get(i))) {
                messages.add(values.get(i));
            }
        }
        notifyDataSetChanged();
        closeOpenedItems();
    }

    public void changeItem(int position, Message value) {
        // A position at or past the end falls through to addElement, which appends the message and
        // skips it if already present.
        if (position < messages.size()) {
            messages.set(position, value);
            notifyDataSetChanged();
        } else {
            addElement(value);
        }
    }

    public void removeElement(int position) {
        // The id is read before the remove, since the message is no longer reachable by that index
        // afterwards.
        String messageId = messages.get(position).getId();
        messages.remove(position);
        // All checks are cleared because every position after the removed one has shifted down by
        // one.
        checked.clear();
        notifyDataSetChanged();
        closeOpenedItems();
        frag.onMessageDeleted(messageId);

    }

    public int getCheckedCount() {
        return checked.size();
    }

    private void closeOpenedItems() {
        frag.closeOpenedItems();
    }

    public void clearChecked(){
        checked.clear();
        notifyDataSetChanged();
    }

    /**
     * Forwards a tap on the date or middle area to the fragment, along with the row's position.
     */
    public void showDetails(Message message, int position) {
        frag.itemSelected(message, position);
    }

    /**
     * Creates the shared dialog if needed. By default BACK dismisses it, and returning true
     * consumes every key. For type 2, the one shown while a delete request runs, BACK also calls
     * frag.backPressed before dismissing. Type 1 is used for error text.
     */
    private void showDialog(int dlgtypeCustomMessage, String message) {
        if (dlg == null) {
            dlg = new CustomDialog(ctx);
        }

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dlg.dismiss();
                }
                return true;
            }
        });
        switch (dlgtypeCustomMessage) {
            case 2:

                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                                         KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            frag.backPressed();
                            dlg.dismiss();
                        }
                        return true;
                    }
                });

                break;
            default:
                break;
        }
        dlg.showGVDialog(dlgtypeCustomMessage, message);
    }

    // Messages from today show only the time, older ones the date
    private String getDate(long millis) {
        String date;
        Calendar cal_now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        // The year is compared as well because DAY_OF_YEAR repeats every year. Both calendars use
        // the default time zone, so a message at 09:15 today shows "09:15:00", and anything from
        // another day shows the day-month-year form.
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            date = timestamp2.format(millis);
        } else {
            date = timestamp.format(millis);
        }
        return date;
    }

    /**
     * Passes the row position and message id straight to the single-message delete.
     */
    private void deleteRow(int position, String id) {
        deleteMessage(position, id);
    }

}
