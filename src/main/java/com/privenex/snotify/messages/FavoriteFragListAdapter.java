/*
 * Backs a list of favourite messages, binding each Message to a reusable row and tracking which
 * row positions are ticked for bulk actions. Row widgets call into the adapter, which sends the
 * matching MessagesRequests call and shows the shared CustomDialog while it waits. On success it
 * runs a background task to update local storage, changes the in-memory list, refreshes the view
 * and tells FavoritesListFragment what changed. The ticked-position list and the message list are
 * shared by all rows, so any removal clears the ticks before the list is redrawn.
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

import com.privenex.snotify.ConnectionConfig;
import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.ImageLoader;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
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

public class FavoriteFragListAdapter extends BaseAdapter{

	private static String TAG="FavoriteFragListAdapter";
	private Context ctx;
	private Activity activity;
	private ArrayList<Message> messages;
	/**
	 * Day-month-year pattern, used by getDate for messages not from today.
	 */
	private SimpleDateFormat timestamp;
	/**
	 * Hour-minute-second pattern, used by getDate for messages from today.
	 */
	private SimpleDateFormat timestamp2;
	private Typeface tf_bold, tf_reg;
	private ImageLoader imageLoader;
	/**
	 * List positions of ticked rows, not message ids, kept in tick order. After a removal they
	 * would point at other messages, so every removal path clears this list.
	 */
	private ArrayList<Integer> checked;
	/**
	 * May be null when passed in; showDialog creates one on first use and keeps it. The same
	 * instance is dismissed here and handed to the storage tasks.
	 */
	private CustomDialog dlg;
	private FavoritesListFragment mFrag;


	/**
	 * Rows get system services and resources through the application context. The Activity itself
	 * is kept for building dialogs and for the image loader, whose placeholder is the avatar
	 * drawable.
	 */
	public FavoriteFragListAdapter(Activity act, ArrayList<Message> messages, CustomDialog dlg, FavoritesListFragment mFrag){
		this.ctx=act.getApplicationContext();
		this.activity=act;
		this.messages=messages;	
		this.timestamp = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
		this.timestamp2 = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());	
		tf_reg=Typeface.createFromAsset(act.getAssets(),"ProximaNova-Regular.otf");
		tf_bold=Typeface.createFromAsset(act.getAssets(),"ProximaNova-Bold.otf");
		this.imageLoader=new ImageLoader(activity, R.drawable.avatar);
		this.dlg=dlg;
		this.mFrag=mFrag;
		this.checked=new ArrayList<Integer>();


	}
	@Override
	public int getCount() {
		return (messages!=null ? messages.size() : 0);
	}

	@Override
	public Message getItem(int position) {	
		return (messages!=null ? messages.get(position) : null);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position, so it changes when earlier rows are removed.
		return position;
	}

	/**
	 * Eliminamos los mensajes que aparezcan marcados  en la lista de la clase
	 */
	public void removeChecked() {
		// Both lists are built from positions as they stand now, before any removal, in the order
		// the rows were ticked.
		final ArrayList<Message> m = new ArrayList<Message>();
		final ArrayList<String> ids = new ArrayList<String>();
		for (int i=0;i<checked.size();i++ ){
			m.add(messages.get(checked.get(i)));
			ids.add(messages.get(checked.get(i)).getId());
		}
		deleteMessages(ids,m);


	}

	/**
	 * Eliminamos los mensajes indicados del servidor, del array list y de la BD
	 */
	private void deleteMessages(final ArrayList<String> ids,final ArrayList<Message> m) {
		// The dialog stays up until the server answers. On success it is dismissed; on error it is
		// replaced by the parsed error text.
		showDialog(2, "");
		MessagesRequests.delete(ids, new RequestListener(){

			@Override
			public void onComplete(CustomResponse response) {

				if(dlg!=null)
					dlg.dismiss();

				// removeAll matches by Message equality, so it works even though earlier removals
				// would have shifted the indices in checked.
				messages.removeAll(m);
				new DeleteMessages(m, ctx,dlg).execute();

				// Cleared only after the removal, because the stored positions are meaningless
				// once the list has shrunk.
				checked.clear();
				notifyDataSetChanged();
				mFrag.onMessagesDeleted(m);
			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}


		});
	}
	/**
	 * Borra el mensaje del servidor, del array list y de la BD
	 * @param position elemento a borrar del array list
	 * @param id identificador del mensaje en el servidor
	 */
	private void deleteRow(final int position, final String id) {

		// Position and id are captured when the row is bound. A later removal elsewhere can shift
		// the row before the click is handled.
		deleteMessage(position, id);
	}		

	/**
	 * @param position elemento a borrar del array list
	 * @param id identificador del mensaje en el servidor
	 * Pide al servidor el borrado del mensaje y, si tiene éxito, lo borra de la BD y de la lista
	 */
	private void deleteMessage(final int position, final String id) {

		showDialog(2, "");

		ArrayList<String> list= new ArrayList<String>();	
		list.add(id);
		MessagesRequests.delete(list, new RequestListener(){

			@Override
			public void onComplete(CustomResponse response) {

				if(dlg!=null)
					dlg.dismiss();

				// The storage delete is started before the row is removed, and both use values
				// captured when the call began.
				new DeleteMessage(id,ctx,dlg).execute();
				removeElement(position);							

			}

			@Override
			public void onError(CustomError error) {
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));			
			}


		});

	}

	/**
	 * Quita de favoritos los mensajes marcados en la lista
	 */
	public void removeCheckedFromFavorites(){
		showDialog(2, "");

		final ArrayList<String> m = new ArrayList<String>();
		final ArrayList<Message> msgs= new ArrayList<Message>();
		for (int i=0;i<checked.size();i++ ){
			// Ids go to the server and the Message objects are kept for the local removal; both
			// lists are filled in the same order.
			m.add(messages.get(checked.get(i)).getId());
			msgs.add(messages.get(checked.get(i)));

		}

		MessagesRequests.favorites(false, m, new RequestListener(){

			@Override
			public void onComplete(CustomResponse response) {


				// Only after the server confirms is local storage updated and the rows dropped. On
				// error the list is left as it was.
				new MarkAsFavorites(false, m, ctx, false, null).execute();


				removeItems(msgs);
				if(dlg!=null)
					dlg.dismiss();

			}

			@Override
			public void onError(CustomError error) {
				if(dlg!=null){
					dlg.dismiss();
				}
				showDialog(1, Utils.parseErrorCodes(ctx, error.getStatusCode()));
			}


		});

	}


	/**
	 * Selecciona todos los elementos de la lista, con ello se indica en el listView con un tic que han sido seleccionados
	 */
	public void selectAll() {

		for(int i=0;i<messages.size();i++){
			// The contains check stops positions that were already ticked from being added twice.
			// That matters because getCheckedCount returns the raw size.
			if (!checked.contains(i))
				checked.add(i);
		}
		notifyDataSetChanged();		
	}

	
	public boolean areItemsChecked(){

		return (!checked.isEmpty());
	}
	
	public int getCheckedCount(){
		
		return checked.size();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int pos = position;
		// Indexes messages directly, so getCount must already match the list size when the view
		// asks for a row.
		final Message message = messages.get(position);
		View result;

		if(convertView==null)
		{	LayoutInflater li = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		// First-time branch: inflate a row, bind it, then store its widgets in a MessageCell tag
		// so recycled rows skip the findViewById calls.
		View v = (FrameLayout) li.inflate(R.layout.favorite_message_list_item, null);	
		final RelativeLayout front = (RelativeLayout)v.findViewById(R.id.ll_front);
		final RelativeLayout rl_logo = (RelativeLayout)v.findViewById(R.id.rl_logo);
		final LinearLayout back = (LinearLayout)v.findViewById(R.id.ll_back);
		final TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
		final TextView tv_description = (TextView)v.findViewById(R.id.tv_description);
		final TextView tv_date = (TextView)v.findViewById(R.id.f_date);
		final RelativeLayout ll_middle = (RelativeLayout)v.findViewById(R.id.ll_middle);


		final ToggleButton tb_favorite = (ToggleButton)v.findViewById(R.id.tb_favorite);

		final ImageView iv_state = (ImageView)v.findViewById(R.id.iv_f_state);

		final ImageView iv_attachment = (ImageView)v.findViewById(R.id.iv_attachment);
		final Button btn_delete =(Button)v.findViewById(R.id.btn_delete);
		final LinearLayout ll_state = (LinearLayout)v.findViewById(R.id.ll_state);
		final CheckBox cb_clean = (CheckBox)v.findViewById(R.id.cb_clean);

		iv_state.setImageResource(R.drawable.avatar);
		back.setBackgroundColor(ctx.getResources().getColor(R.color.back_color));
		back.setVisibility(View.INVISIBLE);
		// The logo thumbnail URL is built from the environment base, the session values and the
		// message's notifier id. Until it loads, the avatar set just above is shown.
		imageLoader.DisplayImage(ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1", iv_state, null);

		if (message.isHasDocument())		
			iv_attachment.setVisibility(View.VISIBLE);

		else
			iv_attachment.setVisibility(View.INVISIBLE);


		tv_title.setTypeface(tf_bold);
		tv_description.setTypeface(tf_reg);

		tv_date.setTypeface(tf_bold);

		if(Utils.isValidString(message.getSubject()))
			tv_description.setText(message.getSubject());
		else
			tv_description.setText(R.string.no_subject_default);


		// Unread is the default. A freshly inflated row only needs changing for read messages, and
		// the chosen drawable is also stored in the cell.
		int background=R.drawable.no_row_unread;
		if(!message.isUnread()){
			front.setBackgroundResource(R.drawable.row_read_no_border);
			background=R.drawable.row_read_no_border;	

			tv_title.setTypeface(tf_reg);
			rl_logo.setPadding(0, 1, 0, 1);
		}


		if (message.getName()!=null)
			tv_title.setText(message.getName());
		else
			tv_title.setText(message.getNotifierId());


		// A new row only needs setting to checked, unlike the recycled branch, which must also
		// clear it.
		if (message.isFavorite()) {
			tb_favorite.setChecked(true);				
		}		


		tb_favorite.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {



				// By the time onClick runs the toggle has already flipped, so isChecked is the
				// state the user asked for.
				sendFavorite(tb_favorite.isChecked(), pos, tb_favorite);		

			}
		});


		tv_date.setText(getDate(message.getDate()));
		tv_date.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

				showDetails(message, pos);

			}
		});	

		ll_middle.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {

				showDetails(message, pos);

			}
		});	

		btn_delete.setTypeface(tf_bold);
		// The position is kept in the tag and read back on click.
		btn_delete.setTag(pos);
		btn_delete.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				deleteRow((Integer)btn_delete.getTag(), message.getId());


			}
		});	

		// The tick is restored from checked, not from the widget, because the widget may be reused
		// for another position.
		cb_clean.setChecked(checked.contains(pos));
		cb_clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (cb_clean.isChecked())
					checked.add(pos);
				else
					checked.remove(((Integer)pos));

				mFrag.itemChecked(cb_clean.isChecked(),pos);
			}
		});

		ll_state.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {


				// The whole state area acts as a larger target for the checkbox. Calling
				// setChecked does not fire the checkbox's own click listener, so the bookkeeping
				// is repeated here.
				cb_clean.setChecked(!cb_clean.isChecked());
				if (cb_clean.isChecked())
					checked.add(pos);
				else
					checked.remove(((Integer)pos));

				mFrag.itemChecked(cb_clean.isChecked(),pos);
			}
		});		

		

		MessageCell cell= new MessageCell(front, back, position);
		cell.setToggleButton(tb_favorite);
		cell.setTitle(tv_title);
		cell.setBackground(background);
		cell.setDate(tv_date);
		cell.setMiddleLayout(ll_middle);
		cell.setDescription(tv_description);
		cell.setImageView(iv_state);
		cell.setAttachment(iv_attachment);
		cell.setDelete(btn_delete);
		cell.setCheckBox(cb_clean);
		cell.setStateLayout(ll_state);

		v.setTag(cell);
		result=v;
		}
		else{
			// Recycled branch: the view may last have shown another message. Every visual state
			// the first branch sets is reset here for both cases, and listeners are rebound
			// because they capture pos and message.
			MessageCell cell=(MessageCell) convertView.getTag();

			// Hides the back layer, which is the one carrying the delete button.
			cell.getBackView().setVisibility(View.INVISIBLE);

			cell.getImageView().setImageResource(R.drawable.avatar);
			imageLoader.DisplayImage(ConnectionConfig.getEnvironment()+"notifier/logo?mobile="+SessionInfo.getMobile()+"&prefix="+SessionInfo.getPrefix()+"&code="+SessionInfo.getHashCode()+"&notifier="+message.getNotifierId()+"&thumbnail=1",  cell.getImageView(), null);

			if (message.isHasDocument()){		

				cell.getAttachment().setVisibility(View.VISIBLE);		
			}
			else{				
				cell.getAttachment().setVisibility(View.INVISIBLE);

			}



			if(Utils.isValidString(message.getSubject()))
				cell.getDescription().setText(message.getSubject());
			else
				cell.getDescription().setText(R.string.no_subject_default);


			if(message. isUnread()){

				cell.setBackground(R.drawable.no_row_unread);
				cell.getTitle().setTypeface(tf_bold);


				((RelativeLayout)cell.getImageView().getParent()).setPadding(0, 1, 0, 7);
			}
			else{
				cell.setBackground(R.drawable.row_read_no_border);

				cell.getFrontView().setPadding(0, 0, 5, 0);
				cell.getTitle().setTypeface(tf_reg);
				((RelativeLayout)cell.getImageView().getParent()).setPadding(0, 1, 0, 1);
			}


			if (message.getName()!=null)
				cell.getTitle().setText(message.getName());
			else
				cell.getTitle().setText(message.getNotifierId());


			if (message.isFavorite()) {
				cell.getToggleButton().setChecked(true);		
			}		
			else{
				// Must be cleared explicitly; otherwise a recycled row would keep the previous
				// message's checked toggle.
				cell.getToggleButton().setChecked(false);
			}


			cell.getToggleButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {


					sendFavorite(cell.getToggleButton().isChecked(), pos, cell.getToggleButton());

				}
			});	

			cell.getDate().setText(getDate(message.getDate()));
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


			cell.getDelete().setTag(pos);
			cell.getDelete().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteRow((Integer)cell.getDelete().getTag(), message.getId());

				}
			});		

			cell.getCheckBox().setChecked(checked.contains(pos));

			cell.getCheckBox().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (cell.getCheckBox().isChecked())
						checked.add(pos);
					else
						checked.remove(((Integer)pos));

					mFrag.itemChecked(cell.getCheckBox().isChecked(), pos);

				}
			});		
			cell.getStateLayout().setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					cell.getCheckBox().setChecked(!cell.getCheckBox().isChecked());
					if (cell.getCheckBox().isChecked())
						checked.add(pos);
					else
						checked.remove(((Integer)pos));
					mFrag.itemChecked(cell.getCheckBox().isChecked(), pos);
				}		
				
			});	

			result=convertView;

		}


		return result;

	}		

	/**
	 * Añade el mensaje al array list si no estaba ya incluido
	 * @param value Mensaje a incluir en el array
	 */
	public void addElement(Message value) {


		// contains relies on Message equality, so an equal message already in the list is skipped.
		// The fragment is still told to close opened items either way.
		if (!messages.contains(value)){
			messages.add(value);
			notifyDataSetChanged();
		}


		closeOpenedItems();
	}

	/**
	 * Skips values equal to ones already present, then redraws once for the whole batch.
	 */
	public void addElements(ArrayList<Message> values){
		for (int i=0;i<values.size();i++){

			if (!messages.contains(values.get(i)))
				messages.add(values.get(i));

		}

		notifyDataSetChanged();
		closeOpenedItems();
	}

	/**
	 * Delegates to the fragment.
	 */
	private void closeOpenedItems(){
		mFrag.closeOpenedItems();
	}


	/**
	 * Desmarca todos los items de la lista
	 */
	public void clearChecked(){
		checked.clear();


		notifyDataSetChanged();
	}

	/**
	 * A position past the end falls back to addElement. The value is then appended only if no
	 * equal message is already in the list.
	 */
	public void changeItem(int position, Message value){

		if (position<messages.size()){
			messages.set(position, value);
			notifyDataSetChanged();
		}
		else
			addElement(value);

	}

	/**
	 * After the removal the ticks are cleared, and the fragment gets the same list that was
	 * removed.
	 */
	public void removeItems(ArrayList<Message> list){
		messages.removeAll(list);

		checked.clear();

		notifyDataSetChanged();
		closeOpenedItems();
		mFrag.onMessagesDeleted(list);
	}

	/**
	 * Elimina un elemento del array Adapter y refresca el ListView
	 * @param position elemento a eliminar del array
	 */
	public void removeElement(int position) {
		// The id is read first; after remove, that index holds a different message or is out of
		// range.
		String messageId = messages.get(position).getId();
		messages.remove(position);
		checked.clear();

		notifyDataSetChanged();
		closeOpenedItems();
		mFrag.onMessageDeleted(messageId);

	}


	public void showDetails(Message message, int position){
		mFrag.itemSelected(message, position);

	}	

	/**
	 * The request sends only the message id. The requested state comes from the toggle and is
	 * applied locally once the server accepts.
	 */
	public void sendFavorite(final boolean isFavorite, final int pos, final ToggleButton tb_favorite) {
		showDialog(2, "");

		MessagesRequests.favorite(messages.get(pos).getId(), new RequestListener(){ 

			@Override
			public void onComplete(CustomResponse response) {


				//cambiamos el flag
				messages.get(pos).setFavorite(isFavorite);

				if(dlg!=null)
					dlg.dismiss();

				// Local storage is updated with the changed Message. Unmarking then removes the
				// row, so the message leaves this list.
				new MarkAsFavorite(messages.get(pos), ctx,true,dlg).execute();
				if (!isFavorite)
					removeElement(pos);


			}


			@Override
			public void onError(CustomError error) {

				// Undoes the flip the click already made, so the toggle again shows the stored
				// state.
				tb_favorite.setChecked(!tb_favorite.isChecked());

				if(dlg!=null)
					dlg.dismiss();

				Toast.makeText(ctx, ctx.getResources().getString(R.string.url_error), Toast.LENGTH_SHORT).show();
			}

		});

	}

	/**
	 * 
	 * @param dlgtypeCustomMessage Tipo de dialog que queremos lanzar
	 * @param message Mensaje a mostrar en el dialog
	 */
	private void showDialog(int dlgtypeCustomMessage, String message){
		if(dlg==null){
			dlg=new CustomDialog(activity);
		}

		// Default handler: back only dismisses. Returning true consumes the key, including for
		// other keys.
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if(keyCode==KeyEvent.KEYCODE_BACK){
					dlg.dismiss();
				}

				return true;
			}});

		switch(dlgtypeCustomMessage){			

		case 2:
			// Replaces the default handler, so back during type 2 also reports to the fragment
			// before dismissing.
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener(){
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if(keyCode==KeyEvent.KEYCODE_BACK){
						mFrag.backPressed();
						dlg.dismiss();
					}

					return true;
				}});
			break;
		default:
			break;


		}



		dlg.showGVDialog(dlgtypeCustomMessage, message);

	}	


	/**
	 * Shows time only when the year and day-of-year both match the current ones. The year check
	 * matters: a message from the same day number last year differs in YEAR and so shows the full
	 * date. Both use the device's default time zone.
	 */
	private String getDate(long millis){
		Calendar cal_now = Calendar.getInstance();
		String date;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);

		// Los mensajes de hoy muestran solo la hora
		if (cal_now.get(Calendar.YEAR)==cal.get(Calendar.YEAR) && cal_now.get(Calendar.DAY_OF_YEAR)==cal.get(Calendar.DAY_OF_YEAR))		
			date=timestamp2.format(millis);
		else
			date=timestamp.format(millis);


		return date;
	}
}
