/*
 * Shows a list of messages, one row per Message, and keeps a reused MessageCell in each row's view
 * tag so recycled rows can be filled again without new lookups. Selected rows are tracked as
 * positions in `checked`, which removeChecked, selectAll and favorites read, and which is cleared
 * whenever those positions may have shifted. Deleting and favoriting first show a progress dialog
 * through showDialog(2, ...) and send a MessagesRequests call. Only in the completion callback do
 * they change the in-memory list, run a DeleteMessage(s) or MarkAsFavorite(s) task and tell the
 * MessagesListFragment. Failures show an error dialog of type 1, or, for a single favorite, undo
 * the toggle and show a toast.
 */
package com.privenex.snotify.messages;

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
import android.widget.Toast;
import android.widget.ToggleButton;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.DeleteMessage;
import com.privenex.snotify.asynctasks.DeleteMessages;
import com.privenex.snotify.asynctasks.MarkAsFavorite;
import com.privenex.snotify.asynctasks.MarkAsFavorites;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.server_requests.MessagesRequests;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MsgFragListAdapter extends BaseAdapter {
    /**
     * Holds the same object as `activity`; it is used for the inflater, resources, dialogs and
     * toasts.
     */
    private Context ctx;
    private static String TAG = "MsgFragListAdapter";

    /**
     * The caller's list itself, stored without a copy, so the add, set, remove and removeAll calls
     * below also change the caller's list.
     */
    private ArrayList<Message> messages;
    /**
     * Day-month-year pattern for messages not from today, in the default locale and time zone.
     */
    private SimpleDateFormat timestamp;
    /**
     * Time-only pattern that getDate uses for messages from the current day.
     */
    private SimpleDateFormat timestamp2;
    private Typeface tf_reg, tf_bold;
    private Activity activity;
    /**
     * May be null when passed in; showDialog creates one on first use, and every callback checks
     * for null before dismissing it.
     */
    private CustomDialog dlg;
    private MessagesListFragment frag;
    /**
     * Positions into `messages`, not message ids, so an entry only means something until the list
     * changes; removeElement, deleteMessages and changeFavorites clear it for that reason.
     */
    private ArrayList<Integer> checked;

    public MsgFragListAdapter(Activity act, ArrayList<Message> messages, CustomDialog dlg,
                              MessagesListFragment frag) {
        this.ctx = act;
        this.activity = act;
        this.messages = messages;
        this.dlg = dlg;
        timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Logger.i(TAG, timestamp.getTimeZone().toString());
        // Both typefaces are loaded once here and shared by every row instead of being loaded per
        // getView call.
        tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
        tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");
        this.frag = frag;
        this.checked = new ArrayList<Integer>();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, and getItem then returns null instead of throwing.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public Message getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds two parallel lists in `checked` order, ids for the server and Message objects for
     * local removal; for example, checked [3, 0] sends the ids of rows 3 and 0 in that order.
     */
    public void removeChecked() {
        final ArrayList<Message> m = new ArrayList<Message>();
        ArrayList<String> ids = new ArrayList<String>();
        for (int i = 0; i < checked.size(); i++) {
            m.add(messages.get(checked.get(i)));
            ids.add(messages.get(checked.get(i)).getId());
        }
        deleteMessages(ids, m);
    }

    /**
     * The list is changed only after the server confirms. On success it dismisses the dialog,
     * removes the messages by equality, runs DeleteMessages with the same objects, clears the
     * now-stale positions, refreshes and tells the fragment. On error the list and selection stay
     * as they were.
     */
    private void deleteMessages(ArrayList<String> ids, final ArrayList<Message> m) {
        showDialog(2, "");
        MessagesRequests.delete(ids, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                if (dlg != null)
                    dlg.dismiss();
                messages.removeAll(m);
                new DeleteMessages(m, ctx, dlg).execute();
                checked.clear();
                notifyDataSetChanged();
                frag.onMessagesDeleted(m);
            }

            @Override
            public void onError(CustomError error) {
                showDialog(1,
                        Utils.parseErrorCodes(ctx, error.getStatusCode()));
            }
        });

    }

    /**
     * Only forwards to deleteMessage with the same arguments.
     */
    private void deleteRow(final int position, final String id) {
        deleteMessage(position, id);
    }

    /**
     * Sends a one-element id list. On success it runs DeleteMessage, then removeElement(position),
     * which also clears the selection and reports the id to the fragment. `position` is the value
     * taken from the delete button's tag when it was clicked.
     */
    private void deleteMessage(final int position, final String id) {
        showDialog(2, "");

        ArrayList<String> list = new ArrayList<String>();
        list.add(id);
        MessagesRequests.delete(list, new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                if (dlg != null)
                    dlg.dismiss();
                new DeleteMessage(id, ctx, dlg).execute();
                removeElement(position);

            }

            @Override
            public void onError(CustomError error) {
                showDialog(1,
                        Utils.parseErrorCodes(ctx, error.getStatusCode()));
            }
        });
    }

    /**
     * Adds every index from 0 to size-1 that is not already there; for example, with three rows
     * and checked [1], the result is [1, 0, 2].
     */
    public void selectAll() {
        for (int i = 0; i < messages.size(); i++) {
            if (!checked.contains(i))
                checked.add(i);
        }
        notifyDataSetChanged();
    }

    public boolean areItemsChecked() {
        return !checked.isEmpty();
    }

    /**
     * The first branch inflates a row, binds it and stores a MessageCell in its tag. The second
     * branch reuses that cell and rebinds every field and listener, because the recycled row may
     * still show another message. In both branches, listeners capture `message` and `pos` from
     * this call.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final int pos = position;
        // Unlike getCount and getItem, this does not check for a null list.
        final Message message = messages.get(position);
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) ctx
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = (FrameLayout) li.inflate(R.layout.message_row_fl, null);

            // Main front view
            RelativeLayout front = (RelativeLayout) convertView.findViewById(R.id.front);

            // Back view, hidden by default
            LinearLayout back = (LinearLayout) convertView.findViewById(R.id.back);

            TextView tv_title = (TextView) convertView
                    .findViewById(R.id.message_title);
            TextView tv_description = (TextView) convertView
                    .findViewById(R.id.message_description);
            TextView tv_date = (TextView) convertView
                    .findViewById(R.id.message_date);
            RelativeLayout rl_middle = (RelativeLayout) convertView.findViewById(R.id.rl_middle_view);
            ToggleButton tb_favorite = (ToggleButton) convertView.findViewById(R.id.tb_favorites);
            ImageView iv_state = (ImageView) convertView.findViewById(R.id.message_image);
            LinearLayout ll_state = (LinearLayout) convertView.findViewById(R.id.ll_state);
            ImageView iv_attachment = (ImageView) convertView.findViewById(R.id.message_attachment);

            Button btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
            CheckBox cb_clean = (CheckBox) convertView.findViewById(R.id.chb_clean);

            // The back view starts invisible, so only the front content shows until something else
            // reveals the back view.
            back.setBackgroundColor(ctx.getResources().getColor(R.color.cust_turquoise));
            back.setVisibility(View.INVISIBLE);

            // Incoming messages get the read icon and a working favorite toggle. Outgoing ones
            // hide the toggle with INVISIBLE, which keeps its space in the layout.
            if (message.getType().equals(Message.MessageType.INCOMING)) {
                iv_state.setImageResource(R.drawable.ic_action_email_read_h);
                if (message.isFavorite())
                    tb_favorite.setChecked(true);
                tb_favorite.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // By the time the click listener runs, the toggle has already switched, so
                        // isChecked() is the requested new favorite state.
                        sendFavorite(tb_favorite.isChecked(), pos, tb_favorite);
                    }
                });

            } else {
                iv_state.setImageResource(R.drawable.ic_action_forward_h);
                tb_favorite.setVisibility(View.INVISIBLE);
            }

            if (message.isHasDocument())
                iv_attachment.setVisibility(View.VISIBLE);
            else
                iv_attachment.setVisibility(View.GONE);

            // `background` follows whatever resource the front view ends up with, so the
            // MessageCell can be given the same value.
            int background = R.drawable.background_row;
            tv_title.setTypeface(tf_bold);
            tv_description.setTypeface(tf_reg);
            tv_date.setTypeface(tf_bold);
            if (Utils.isValidString(message.getSubject())) {
                tv_title.setText(message.getSubject());
            } else {
                tv_title.setText(R.string.cust_blank_subject);
            }
            // Read messages and every outgoing message use the "noread" background and a regular
            // title; only unread incoming rows keep the bold title.
            if (!message.isUnread() || message.getType().equals(Message.MessageType.OUTGOING)) {
                front.setBackgroundResource(R.drawable.background_row_noread);
                background = R.drawable.background_row_noread;
                tv_title.setTypeface(tf_reg);
            }
            if (message.getDescription() != null)
                tv_description.setText(message.getDescription());
            tv_date.setText(getDate(message.getDate()));


            tv_date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(message, position);
                }
            });

            rl_middle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(message, position);
                }
            });


            // Restores the checkbox from `checked` so a selection survives rows scrolling out and
            // back.
            cb_clean.setChecked(checked.contains(pos));
            cb_clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses Integer.valueOf so remove() deletes the matching value; remove(int)
                    // would delete whatever entry sits at index `pos`.
                    if (cb_clean.isChecked())
                        checked.add(pos);
                    else
                        checked.remove(Integer.valueOf(pos));
                    frag.itemChecked(cb_clean.isChecked(), pos);
                }
            });

            // Tapping the state area flips the checkbox in code, then does the same selection
            // bookkeeping and fragment callback as a direct checkbox click.
            ll_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb_clean.setChecked(!cb_clean.isChecked());
                    if (cb_clean.isChecked())
                        checked.add(pos);
                    else
                        checked.remove(Integer.valueOf(pos));
                    frag.itemChecked(cb_clean.isChecked(), pos);
                }
            });

            btn_delete.setTypeface(tf_bold);
            // The row position is stored on the button and read back on click, which is the
            // position deleteRow later passes to removeElement.
            btn_delete.setTag(pos);
            btn_delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRow((Integer) btn_delete.getTag(), message.getId());
                }
            });

            // The row's position is passed as the id; getItemId also returns the position, so
            // ids are not stable when rows are removed.
            MessageCell cell = new MessageCell(front, back, position);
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

            convertView.setTag(cell);

        } else {
            // Every property the first branch sets is set again here, including defaults such as
            // an unchecked toggle and an empty description, since the cell may still hold another
            // message's values.
            final MessageCell cell = (MessageCell) convertView.getTag();
            // Hides the back view and shows the date again in case the previous use of this row
            // changed them.
            cell.getBackView().setVisibility(View.INVISIBLE);
            cell.getDate().setVisibility(View.VISIBLE);
            if (message.getType().equals(Message.MessageType.INCOMING)) {
                cell.getImageView().setImageResource(R.drawable.ic_action_email_read_h);
                cell.getToggleButton().setVisibility(View.VISIBLE);
                if (message.isFavorite())
                    cell.getToggleButton().setChecked(true);
                else
                    cell.getToggleButton().setChecked(false);
                cell.getToggleButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendFavorite(cell.getToggleButton().isChecked(), pos, cell.getToggleButton());
                    }
                });
            } else {
                cell.getImageView().setImageResource(R.drawable.ic_action_forward_h);
                cell.getToggleButton().setVisibility(View.INVISIBLE);
            }

            if (message.isHasDocument())
                cell.getAttachment().setVisibility(View.VISIBLE);
            else
                cell.getAttachment().setVisibility(View.GONE);
            if (Utils.isValidString(message.getSubject())) {
                cell.getTitle().setText(message.getSubject());
            } else {
                cell.getTitle().setText(R.string.cust_blank_subject);
            }
            // The reverse of the first branch's test: only unread incoming rows get the bold title
            // and the normal background.
            if (message.isUnread() && message.getType().equals(Message.MessageType.INCOMING)) {
                cell.setBackground(R.drawable.background_row);
                cell.getTitle().setTypeface(tf_bold);
            } else {
                cell.setBackground(R.drawable.background_row_noread);
                cell.getTitle().setTypeface(tf_reg);
                // Sets 5 pixels of horizontal padding on the front view; this applies only to
                // recycled rows.
                cell.getFrontView().setPadding(5, 0, 5, 0);
            }
            if (message.getDescription() != null)
                cell.getDescription().setText(message.getDescription());
            else
                cell.getDescription().setText("");
            cell.getDate().setText(getDate(message.getDate()));

            cell.getDate().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(message, position);
                }
            });

            cell.getMiddleLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(message, position);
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
        }
        return convertView;
    }

    /**
     * Skips a message the list already contains by equality, but closes opened items in either
     * case.
     */
    public void addElement(Message value) {
        if (!messages.contains(value)) {
            messages.add(value);
            notifyDataSetChanged();
        }
        closeOpenedItems();
    }

    /**
     * Checks each new value against the list before adding it, then refreshes only once after the
     * whole loop.
     */
    public void addElements(ArrayList<Message> values) {
        for (int i = 0; i < values.size(); i++) {
            if (!messages.contains(values.get(i)))
                messages.add(values.get(i));
        }
        notifyDataSetChanged();
        closeOpenedItems();
    }

    /**
     * An index inside the list replaces that element. Any larger index appends through addElement,
     * which also skips duplicates; for example, with five messages, position 5 appends.
     */
    public void changeItem(int position, Message value) {
        if (position < messages.size()) {
            messages.set(position, value);
            notifyDataSetChanged();
        } else {
            addElement(value);
        }
    }

    /**
     * Reads the id before removing the element. `checked` is cleared because every later position
     * shifts down by one; after removing row 2, the old row 3 becomes row 2.
     */
    public void removeElement(int position) {
        String messageId = messages.get(position).getId();
        messages.remove(position);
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

    public void clearChecked() {
        checked.clear();
        notifyDataSetChanged();
    }

    public void showDetails(Message message, int position) {
        frag.itemSelected(message, position);
    }

    /**
     * On success it stores the new flag on the message and runs MarkAsFavorite. On failure it
     * flips the toggle back, since the click had already changed it, and shows a toast instead of
     * an error dialog.
     */
    public void sendFavorite(final boolean isFavorite, final int pos, final ToggleButton tb_favorite) {
        showDialog(2, "");
        MessagesRequests.favorite(messages.get(pos).getId(), new RequestListener() {
            @Override
            public void onComplete(CustomResponse response) {
                messages.get(pos).setFavorite(isFavorite);
                if (dlg != null)
                    dlg.dismiss();
                new MarkAsFavorite(messages.get(pos), ctx, true, dlg).execute();
            }

            @Override
            public void onError(CustomError error) {
                tb_favorite.setChecked(!tb_favorite.isChecked());
                if (dlg != null)
                    dlg.dismiss();
                Toast.makeText(ctx, ctx.getResources().getString(R.string.gen_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only incoming messages among the checked rows are sent, and their positions are kept in the
     * same order as the ids. If none qualify, it just dismisses the progress dialog it opened, and
     * `checked` is left unchanged.
     */
    public void favorites(final boolean enable) {
        showDialog(2, "");
        final ArrayList<String> m = new ArrayList<String>();
        final ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < checked.size(); i++) {
            if (messages.get(checked.get(i)).getType().equals(Message.MessageType.INCOMING)) {
                m.add(messages.get(checked.get(i)).getId());
                positions.add(checked.get(i));
            }
        }

        if (!m.isEmpty()) {
            MessagesRequests.favorites(enable, m, new RequestListener() {

                @Override
                public void onComplete(CustomResponse response) {
                    // The local flags are changed before the MarkAsFavorites task is run, and that
                    // call also clears the selection and dismisses the dialog.
                    changeFavorites(enable, positions);
                    new MarkAsFavorites(enable, m, ctx, false, null).execute();
                }

                @Override
                public void onError(CustomError error) {
                    showDialog(1,
                            Utils.parseErrorCodes(ctx, error.getStatusCode()));
                }
            });

        } else {
            if (dlg != null)
                dlg.dismiss();
        }
    }

    /**
     * Checks the message type again before setting the flag, refreshes, clears the selection and
     * dismisses the progress dialog.
     */
    private void changeFavorites(final boolean enable, ArrayList<Integer> positions) {
        for (int i = 0; i < positions.size(); i++) {
            if (messages.get(positions.get(i)).getType().equals(Message.MessageType.INCOMING))
                messages.get(positions.get(i)).setFavorite(enable);
        }
        notifyDataSetChanged();
        checked.clear();
        if (dlg != null)
            dlg.dismiss();
    }

    /**
     * Type 2 is the progress dialog, and type 1 shows an error message from Utils.parseErrorCodes.
     * Every call first sets a key listener that dismisses on Back, and type 2 replaces it.
     */
    @SuppressWarnings("deprecation")
    private void showDialog(int dlgtypeCustomMessage, String message) {
        if (dlg == null)
            dlg = new CustomDialog(ctx);

        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    dlg.dismiss();

                // Returning true consumes every key, so keys other than Back do nothing while the
                // dialog is shown.
                return true;
            }
        });

        switch (dlgtypeCustomMessage) {
            case 2:
                // Back on the progress dialog also leaves the screen
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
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

    /**
     * Compares year and day-of-year from local calendars, so the same day-of-year in a different
     * year still gets the full date. A message from earlier today shows HH:mm:ss, and any other
     * day shows dd-MM-yyyy.
     */
    private String getDate(long millis) {
        Calendar cal_now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        String date;

        // Today's messages show only the time
        if (cal_now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)
                && cal_now.get(Calendar.DAY_OF_YEAR) == cal.get(Calendar.DAY_OF_YEAR)) {
            date = timestamp2.format(millis);
        } else {
            date = timestamp.format(millis);
        }
        return date;
    }
}
