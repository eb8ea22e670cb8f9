/*
 * Binds a list of ProximityMessage objects to list rows and keeps a set of ticked row positions
 * for bulk actions. getView either inflates a new row, looks up its views by id and stores them in
 * a ProximityCell tag, or takes the cell from a recycled row and resets every field and listener
 * for the new position. Row clicks go back to the ProximityListFragment: itemSelected for details,
 * itemChecked for checkbox changes and onMessagesSaved after a favorite save. favorites() reads
 * the shared checked list to save every ticked message at once, then empties it.
 */
package com.privenex.snotify.proximity;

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

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.Logger;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.asynctasks.SaveProxMessage;
import com.privenex.snotify.asynctasks.SaveProxMessages;
import com.privenex.snotify.customObjects.ProximityMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class ProxFragListAdapter extends BaseAdapter {

    private SimpleDateFormat timestamp,timestamp2;
    private ArrayList<ProximityMessage> messages;
    private ImageLoader imageLoader;
    /**
     * Positions (indices into messages) of ticked rows; it lives outside the rows so getView can
     * restore checkbox state when a row view is reused for another position.
     */
    private ArrayList <Integer> checked;

    private static String TAG = "MsgFragListAdapter";
    /**
     * May be null; showDialog creates one on first use and keeps it here.
     */
    private CustomDialog dlg;
    private ProximityListFragment frag;
    private Activity activity;
    private Context ctx;
    private Typeface tf_reg,tf_bold;

    /**
     * Adaptador para los mensajes
     * @param act
     * @param messages
     * @param dlg
     * @param frag
     */
    public ProxFragListAdapter(Activity act, ArrayList<ProximityMessage> messages, CustomDialog dlg,ProximityListFragment frag) {
        this.ctx = act;
        this.activity = act;
        this.messages = messages;
        this.dlg = dlg;
        // Both formats use the device's default locale; the constructor only logs the time zone of
        // the first.
        this.timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
        this.timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        Logger.i(TAG,timestamp.getTimeZone().toString());
        // Both typefaces are loaded from assets once here instead of on every getView call.
        this.tf_reg = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Regular.otf");
        this.tf_bold = Typeface.createFromAsset(act.getAssets(), "ProximaNova-Bold.otf");
        this.frag = frag;
        this.checked = new ArrayList<Integer>();
        this.imageLoader = new ImageLoader(activity, R.drawable.def_logo);
    }

    @Override
    public int getCount() {
        // A null list reports zero rows and getItem returns null, but getView, selectAll and
        // sendFavorite index messages directly.
        return messages != null ? messages.size() : 0;
    }

    @Override
    public ProximityMessage getItem(int position) {
        return messages != null ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The item id is just the position, so it changes whenever the list is reordered.
        return position;
    }

    public ArrayList<ProximityMessage> getMessages() {
        return messages;
    }

    /**
     * Adds each index from 0 to size-1 that is not already present, so there are no duplicates;
     * e.g. size 3 with checked [1] gives [1, 0, 2]. notifyDataSetChanged redraws the rows so each
     * checkbox picks up its new state.
     */
    public void selectAll(){
        for(int i = 0 ; i < messages.size();i++){
            if(!checked.contains(i))
                checked.add(i);
        }
        notifyDataSetChanged();
    }

    public boolean areItemsChecked(){
        return !checked.isEmpty();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Final copy of the position that the click listeners below capture.
        final int pos = position;

        final ProximityMessage message = messages.get(position);

        // New row: find every view by id once and wrap them in a ProximityCell for later reuse.
        if (convertView == null) {
            LayoutInflater li = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = (FrameLayout) li.inflate(R.layout.proximity_list_row, null);
            // titulo
            RelativeLayout front = (RelativeLayout) convertView.findViewById(R.id.rl_front_view2);
            LinearLayout back = (LinearLayout) convertView.findViewById(R.id.rl_back_view);
            TextView tv_title = (TextView) convertView.findViewById(R.id.tv_not_title);
            // descripcion
            TextView tv_description = (TextView) convertView.findViewById(R.id.tv_not_desc);//referencia a la descripcion
            TextView tv_distance = (TextView) convertView.findViewById(R.id.tv_prox_dist);
            LinearLayout rl_middle = (LinearLayout) convertView.findViewById(R.id.rl_prox_middle);
            //favoritos
            ToggleButton tb_favorite = (ToggleButton) convertView.findViewById(R.id.tb_not_favorite);//referencia al boton de favoritos
            //icono
            ImageView iv_state = (ImageView) convertView.findViewById(R.id.iv_not_state);//referencia al icono de estado
            LinearLayout ll_state = (LinearLayout) convertView.findViewById(R.id.rl_not_state);//referencia al iso ha ledio o no
            // boton del back
            Button btn_delete = (Button) convertView.findViewById(R.id.btn_not_delete);//referencia al boton de borrar


            CheckBox cb_clean = (CheckBox) convertView.findViewById(R.id.cb_not_clean);//CheckBox, usado para pulsar multiples
            // The back panel starts hidden with a transparent background; only the front view is
            // shown.
            back.setBackgroundColor(ctx.getResources().getColor(R.color.transparent2));
            back.setVisibility(View.INVISIBLE);
            // A newly inflated toggle starts unchecked, so it only needs setting for favorites.
            if(message.isFavorite())
                tb_favorite.setChecked(true);
            //Seteamos los eventos

            tb_favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFavorite(pos);
                }
            });

            tv_title.setTypeface(tf_bold);
            tv_description.setTypeface(tf_reg);
            tv_distance.setTypeface(tf_bold);

            if(Utils.isValidString(message.getSubject()))
                tv_description.setText(message.getSubject());
            else
                tv_description.setText(R.string.no_subject_msg);
            // Passed to the cell, which applies it to the front layout at once.
            int background = R.drawable.notification_row;
            if(message.getName() != null){
                tv_title.setText(message.getName());
            }

            // The distance is joined directly with the unit, e.g. 2.5 becomes "2.5Km".
            tv_distance.setText(message.getDistance() + "Km");
            tv_distance.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    showDetails(message, pos);
                }
            });

            rl_middle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDetails(message,pos);
                }
            });

            // Restores the tick from checked, because row state is not kept in the message itself.
            cb_clean.setChecked(checked.contains(pos));
            // By the time the click arrives the checkbox has already toggled, so its new state
            // decides between add and remove. remove is given an Integer so the value pos is
            // removed, not the element at index pos; e.g. with checked [3, 0] and pos 0, the
            // result is [3].
            cb_clean.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(cb_clean.isChecked())
                        checked.add(pos);
                    else
                        checked.remove(new Integer(pos));
                    frag.itemChecked(cb_clean.isChecked(),pos);
                }
            });

            // Tapping the state area flips the checkbox in code, then does the same bookkeeping
            // and fragment notification as a direct checkbox click.
            ll_state.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cb_clean.setChecked(!cb_clean.isChecked());
                    if(cb_clean.isChecked())
                        checked.add(pos);
                    else
                        checked.remove(new Integer(pos));
                    frag.itemChecked(cb_clean.isChecked(), pos);
                }
            });

            // Logo request: environment base plus the session's mobile, prefix and hash code and
            // the message's notifier id, asking for a thumbnail. The recycled path builds the same
            // string.
            String img_url = ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1";
            imageLoader.DisplayImage(img_url, iv_state, null);

            // Every view is already known here, so the cell's child-index lookups are not used for
            // this row; the tag is how the recycled path gets them back.
            ProximityCell cell = new ProximityCell(front, back,Long.valueOf(position));
            cell.setToggleButton(tb_favorite);
            cell.setTitle(tv_title);
            cell.setBackground(background);
            cell.setDescription(tv_description);
            cell.setDistance(tv_distance);
            cell.setMiddleLayout(rl_middle);
            cell.setImageView(iv_state);
            cell.setCheckBox(cb_clean);
            cell.setDelete(btn_delete);
            cell.setStateLayout(ll_state);

            convertView.setTag(cell);

        } else {
            // Recycled row: it may have shown another message, so every field is reset and every
            // listener is replaced, because the old listeners captured the previous pos and
            // message.
            ProximityCell cell = (ProximityCell) convertView.getTag();
            // Returns the back panel and the distance to the state a new row starts in.
            cell.getBackView().setVisibility(View.INVISIBLE);
            cell.getDistance().setVisibility(View.VISIBLE);
            // Set both ways here, unlike the new-row path, since the reused toggle may still be
            // checked.
            cell.getToggleButton().setChecked(message.isFavorite());
            cell.getToggleButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendFavorite(pos);
                }
            });
            if(Utils.isValidString(message.getSubject()))
                cell.getDescription().setText(message.getSubject());
            else
                cell.getDescription().setText(R.string.no_subject_msg);

            // Cleared when there is no name, so the previous row's title does not stay visible.
            if(message.getName() != null)
                cell.getTitle().setText(message.getName());
            else
                cell.getTitle().setText("");

            cell.getDistance().setText(message.getDistance() + "Km");
            cell.getDistance().setOnClickListener(new View.OnClickListener() {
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
                    if(cell.getCheckBox().isChecked())
                        checked.add(pos);
                    else
                        checked.remove(new Integer(pos));
                    frag.itemChecked(cell.getCheckBox().isChecked(), pos);
                }
            });
            cell.getStateLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cell.getCheckBox().setChecked(!cell.getCheckBox().isChecked());
                    if(cell.getCheckBox().isChecked())
                        checked.add(pos);
                    else
                        checked.remove(new Integer(pos));
                    frag.itemChecked(cell.getCheckBox().isChecked(), pos);
                }
            });

            String img_url = ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1";
            imageLoader.DisplayImage(img_url, cell.getImageView(), null);
        }


        return convertView;
    }

    /**
     * Counts entries in checked, not messages.
     */
    public int getCheckedCount() {
        return checked.size();
    }

    /**
     * Redraws the rows so every checkbox shows unticked.
     */
    public void clearChecked(){
        this.checked.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Hands the tapped message and its position to the fragment.
     */
    public void showDetails(ProximityMessage message,int position) {
        frag.itemSelected(message, position);
    }

    /**
     * Always sets favorite to true, starts SaveProxMessage for that single message with the shared
     * dialog, and tells the fragment right after starting it.
     */
    public void sendFavorite(int pos){
        messages.get(pos).setFavorite(true);
        new SaveProxMessage(messages.get(pos),ctx,true,dlg).execute();
        frag.onMessagesSaved();
    }

    /**
     * Funcion encargada de marcar los mensages seleccionados como favoritos.
     */
    public void favorites(){
        // Shows dialog type 2 first; its back-key handler also calls frag.backPressed.
        showDialog(2,"");
        ArrayList<ProximityMessage> m = new ArrayList<ProximityMessage>();
        // Maps each ticked position to its message, in the order the rows were ticked.
        for( int i = 0 ; i < checked.size() ; i++){
            m.add(messages.get(checked.get(i)));
        }
        // The bulk save task is only started when at least one row is ticked.
        if(!m.isEmpty()){
            new SaveProxMessages(m,ctx,true,null).execute();
        }
         // The dialog is dismissed straight after the save task is started.
         if(dlg!=null)
             dlg.dismiss();
        // Empties the selection before notifying the fragment; no redraw is triggered here.
        checked.clear();
        frag.onMessagesSaved();
    }

    /**
     * Abre el dialogo de notificación indicado.
     */
    private void showDialog(final int dialogType, String message){
        if(dlg == null)
            dlg = new CustomDialog(ctx);
        // Default handler: back closes the dialog, and returning true consumes every key event.
        dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dlg.dismiss();
                }
                return true;
            }
        });
        switch(dialogType){
            case 2:
                // Type 2 replaces the default handler, so back also notifies the fragment before
                // the dialog closes.
                dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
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
        // Shows the dialog only after its key handler has been set up.
        dlg.showGVDialog(dialogType, message);
    }
}
