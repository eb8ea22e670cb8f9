/*
 * Hosts a single detail fragment and acts as its listener. onCreate reads the extras and adds the
 * first fragment. The fragment then reports each message it displays or changes, and
 * addMessageInfo collects these into two parallel lists. Next and previous build a fresh fragment
 * from the current message's date and id and replace the old one. back() is the one exit for the
 * back key, a sent reply and stepping before position 0; it hands the collected lists and the
 * replied flag to the caller.
 */
package com.privenex.snotify.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.privenex.snotify.CustomApplication;
import com.privenex.snotify.R;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.Message;

import java.util.ArrayList;

/**
 * Shows one message of a notifier (or one favourite) at a time in a MessageDetailFragment2 and
 * lets the user step to the next or previous message of the same list and reply to it. On
 * leaving, it returns the messages displayed here, their positions and whether a reply was sent.
 */
public class DetailsActivity2 extends ActionBarActivity implements MessageDetailFragment2.DetailsListener
{
	private FragmentManager fm;
	private MessageDetailFragment2 dFrag;
	/**
	 * Used only to build the first fragment; later fragments get the position from the callbacks.
	 */
	private int position;
	private int query_count;
	private String messageId, notifierId, filter;
	/**
	 * Created lazily by addMessageInfo; index i of open_messages belongs to the position at index
	 * i of positions.
	 */
	private ArrayList<Message> open_messages;
	private ArrayList<Integer> positions;
	private boolean replied = false, favorites = false;
	private Context ctx;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_details);
		ctx = this;
		Utils.addTitle(this);
		findViewById(R.id.blank).setVisibility(View.GONE);

		// The extras must be present or getExtras() is null here. Missing int keys read as 0 and
		// missing string keys as null.
		messageId = getIntent().getExtras().getString("messageId");
		position = getIntent().getExtras().getInt("position");
		notifierId = getIntent().getExtras().getString("notifierId");
		query_count = getIntent().getExtras().getInt("query_count");
		if(getIntent().getExtras().containsKey("filter"))
			filter = getIntent().getExtras().getString("filter");
		// Favorites mode is switched on by the key being present, whatever value it holds.
		if(getIntent().getExtras().containsKey("favorites"))
			favorites = true;

		fm = getSupportFragmentManager();
		dFrag = MessageDetailFragment2.newInstance(messageId, position, query_count);
		// The first fragment is added here; next and previous replace it in the same frame.
		fm.beginTransaction().add(R.id.frdetails, dFrag).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		// A sent reply closes this screen too, so the caller gets replied = true and reloads.
		if(requestCode == CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE && resultCode == RESULT_OK)
		{
			replied = true;
			back();
		}
	}

	@Override
	public void onBackPressed() 
	{
		back();
	}

	private void back()
	{
		// The fragment's web view is released before the result is built and the activity
		// finishes.
		dFrag.deleteWebView();
		Intent intent = new Intent();
		// Both lists stay null if no message was displayed; the callers skip null lists.
		intent.putParcelableArrayListExtra("messages", open_messages);
		intent.putIntegerArrayListExtra("positions", positions);
		intent.putExtra("replied", replied);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onMessageDisplayed(Message message, int pos) 
	{
		addMessageInfo(message, pos);
	}

	/**
	 * A changed favourite flag replaces what is kept for that position, so the caller's list
	 * shows it (the favourites list drops messages that are no longer favourites).
	 */
	@Override
	public void onMessageChanged(Message message, int pos) 
	{
		addMessageInfo(message, pos);
		// addMessageInfo ignores a position that is already recorded, so this set is what replaces
		// the kept copy. For example, with positions [3, 4], a change at 4 replaces
		// open_messages[1].
		open_messages.set(positions.indexOf(pos), message);
	}

	@Override
	public void onMessageRead() 
	{
	}

	@Override
	public void onNextPressed(Message message, int pos) 
	{
		// 0 here and 1 in onPrevPressed tell the new fragment which way to step from message.
		dFrag = MessageDetailFragment2.newInstance(pos, query_count, message.getDate(),
				message.getId(), notifierId, filter, 0, favorites);
		// Nothing is added to a back stack. Back always goes through back() and leaves the screen,
		// instead of returning to the previous message.
		fm.beginTransaction()
			.setCustomAnimations(R.anim.next_in, R.anim.next_out)
			.replace(R.id.frdetails, dFrag)
			.commit();
	}

	@Override
	public void onPrevPressed(Message message, int pos) 
	{
		// Going back from position 0 leaves the screen instead of loading a previous message.
		if(pos > 0)
		{
			dFrag = MessageDetailFragment2.newInstance(pos, query_count, message.getDate(),
					message.getId(), notifierId, filter, 1, favorites);
			fm.beginTransaction()
				.setCustomAnimations(R.anim.prev_in, R.anim.prev_out)
				.replace(R.id.frdetails, dFrag)
				.commit();
		}
		else
			back();
	}

	@Override
	public void onReplyPressed(Message message, int pos) 
	{
		// The reply's result comes back to onActivityResult under REPLY_MESSAGE_SCREEN_REQCODE.
		Intent send_msg_intent = new Intent(ctx, SendMessage.class);
		send_msg_intent.putExtra("subject", "FWD: " + message.getSubject());
		send_msg_intent.putExtra("notifierId", message.getNotifierId());
		send_msg_intent.putExtra("notifierName", message.getName());
		startActivityForResult(send_msg_intent, CustomApplication.REPLY_MESSAGE_SCREEN_REQCODE);
	}

	/**
	 * Keeps open_messages and positions as parallel lists. A position already recorded is
	 * skipped, so only the first message seen at each position is kept.
	 */
	private void addMessageInfo(Message message, int pos)
	{
		if(open_messages == null)
			open_messages = new ArrayList<Message>();
		if(positions == null)
			positions = new ArrayList<Integer>();
		// For example, if messages 5 and 6 are shown and then 5 is shown again, the lists stay at
		// positions [5, 6].
		if(!positions.contains(pos))
		{
			open_messages.add(message);
			positions.add(pos);
		}
	}

	/**
	 * No stored message has the id, so the screen closes and the caller changes nothing.
	 */
	@Override
	public void onError() 
	{
		// No lists are put in the result, so nothing seen here reaches the caller.
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	@Override
	public void onBackWasPressed() 
	{
		onBackPressed();
	}
}
