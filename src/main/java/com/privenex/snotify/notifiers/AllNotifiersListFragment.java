/*
 * Shows a paged list of notifiers fetched from the server, with pull-to-refresh and a footer that
 * either loads the next page or reports that nothing matched. The host activity must implement
 * AllNotifiersListener, and it drives the fragment: it calls query to load a page, refreshDone to
 * stop the spinner after onRefreshList, and subscribe or removeItem to update rows in place. query
 * shows a progress dialog and requests 20 rows, passing lastServed in the pagination params. It
 * then marks subscriptions, builds or extends the adapter, and reports back through
 * onQueryCompleted. A full page adds a footer whose tap runs query again, using the last row's
 * name as lastServed.
 */
package com.privenex.snotify.notifiers;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.snotify.CustomDialog;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.PaginationParams;
import com.privenex.snotify.customObjects.Subscription;
import com.privenex.snotify.server_requests.NotifiersRequests;

import java.util.ArrayList;
import java.util.Map;

public class AllNotifiersListFragment extends Fragment
{
	// VARIABLES
	private Activity activity;
	/**
	 * Created lazily by showDialog and also passed to each new adapter; onDestroy dismisses it and
	 * sets it to null.
	 */
	private CustomDialog dlg;
	public ListView lv_notifiers;

	private NotifiersListAdapter adapter;

	/**
	 * Static, so it is shared by every instance of this fragment; onComplete overwrites it with
	 * the latest page only, not with the whole list shown.
	 */
	private static ArrayList<Notifier> notifiers;
	private SwipeRefreshLayout sw_refresh;

	/**
	 * Holds only the most recently added footer, either the load-more view or the no-matches view,
	 * so removeFooterView always removes that latest one.
	 */
	private TextView tv_get_more;
	/**
	 * Set by the footer tap just before query runs. It makes onComplete append to the current
	 * adapter instead of replacing it, and onComplete or onError clears it again.
	 */
	private boolean fromLoadMore = false;

	// Interface with activity
	public interface AllNotifiersListener
	{
		void onQueryCompleted(CustomError error, ArrayList<Notifier> notifiers);

		void onBackWasPressed();

		void onRefreshList();
	}

	private AllNotifiersListener mCallback;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.all_notifiers_list, container, false);

		/** Load items */

		sw_refresh = (SwipeRefreshLayout)view.findViewById(R.id.sw_refresh);
		sw_refresh.setColorScheme(R.color.blue1, R.color.blue2, R.color.blue3, R.color.blue4);

		sw_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// The spinner keeps turning until the activity calls refreshDone.
				sw_refresh.setRefreshing(true);
				mCallback.onRefreshList();
			}
		});

		lv_notifiers = (ListView)view.findViewById(R.id.lv_notifiers);

		// Rows may take focus before the list itself, so focusable children such as row buttons
		// stay usable.
		lv_notifiers.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

		// While a finger is down, the parent is asked not to steal the gesture, so the list can
		// scroll inside a scrolling parent; on up, the parent may intercept again. The event is
		// still forwarded to the list, and returning true consumes it.
		lv_notifiers.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				int action = event.getAction();
				switch (action)
				{
					case MotionEvent.ACTION_DOWN:
						// Disallow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(true);

						break;

					case MotionEvent.ACTION_UP:
						// Allow ScrollView to intercept touch events.
						v.getParent().requestDisallowInterceptTouchEvent(false);
						break;

				}

				// Handle ListView touch events.
				v.onTouchEvent(event);
				return true;
			}
		});

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (dlg != null)
		{
			dlg.dismiss();
		}

		dlg = null;
	}

	@Override
	public void onResume()
	{

		super.onResume();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		this.activity = activity;

		try
		{
			// A host that does not implement the listener fails here at attach time, not later at
			// the first callback.
			mCallback = (AllNotifiersListener)activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(activity.toString() + " must implement AllNotifiersListener");
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		if (!hidden)
		{
			// Redraws the rows when the fragment is shown again, so changes made while it was
			// hidden become visible.
			lv_notifiers.invalidateViews();
		}
	}

	@Override
	public void setMenuVisibility(boolean isVisibleToUser)
	{
		super.setMenuVisibility(isVisibleToUser);

	}

	/**
	 * Does nothing until a first query has built an adapter; the same holds for removeItem.
	 */
	public void subscribe(String notifierId, Subscription subs)
	{
		if (adapter != null)
			adapter.subscribe(notifierId, subs);
	}

	public void removeItem(String notifierId)
	{
		if (adapter != null)
			adapter.removeItem(notifierId);
	}

	public void refreshDone()
	{
		// Ends the spinner that onRefresh started.
		sw_refresh.setRefreshing(false);
	}

	public void query(final Map<NotifiersRequests.SearchFields, String> params, final NotifiersRequests.NotifiersType notifiersType, final String lastServed)
	{

		// progress dialog
		showDialog(2, "");

		// Page size 20 drives the more-pages test in onComplete.
		final PaginationParams pag_params = new PaginationParams(PaginationParams.OrderField.NAME, PaginationParams.OrderType.ASC, 20, lastServed);

		NotifiersRequests.getList(SessionInfo.getUserID(), notifiersType, params, pag_params, new RequestListener<ArrayList<Notifier>>()
		{

			@Override
			public void onComplete(CustomResponse<ArrayList<Notifier>> response)
			{

				notifiers = response.getContent();

				// Each notifier that has a subscription gets notifications turned on, unless
				// SessionInfo reports its id as not allowed. Notifiers with a null subscription
				// are left alone.
				for (int i = 0; i < notifiers.size(); i++)
				{
					if (notifiers.get(i).getSubscription() != null)
					{
						if (!SessionInfo.isNotAllowedNotifier(notifiers.get(i).getId()))
							notifiers.get(i).getSubscription().setNotifications(true);
					}
				}
				// Dropping the old footer first keeps at most one footer on the list.
				if (lv_notifiers.getFooterViewsCount() > 0)
				{
					lv_notifiers.removeFooterView(tv_get_more);
				}

				// A page of exactly 20 rows may have more after it. If a page of 20 ends with a
				// row named "Zeta", the footer's tap queries with lastServed "Zeta". A page of 7
				// rows gets no footer. An empty first page (lastServed null) shows the no-matches
				// footer, and an empty later page shows none.
				if (notifiers.size() == pag_params.getRows())
				{
					addFooter(params, notifiersType, notifiers.get(notifiers.size() - 1).getName());
				}
				else if (notifiers.isEmpty() && lastServed == null)
				{
					setOMatches();
				}

				// A fresh query replaces the adapter; a load-more tap appends to the existing one
				// and clears the flag.
				if (!fromLoadMore)
				{
					adapter = new NotifiersListAdapter(activity, notifiers, dlg);
					lv_notifiers.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				else
				{
					if (!notifiers.isEmpty())
						adapter.addElements(notifiers);
					fromLoadMore = false;
				}

				// The callback receives only this page, not the accumulated list.
				mCallback.onQueryCompleted(null, notifiers);

				if (dlg != null)
					dlg.dismiss();
			}

			@Override
			public void onError(CustomError error)
			{

				// A failed first page clears the list and shows no-matches. A failed load-more
				// keeps its rows and its footer, so tapping the footer again retries the same
				// page.
				if (!fromLoadMore)
				{
					if (lv_notifiers.getFooterViewsCount() > 0)
					{
						lv_notifiers.removeFooterView(tv_get_more);
					}

					setOMatches();

					adapter = new NotifiersListAdapter(activity, new ArrayList<Notifier>(), dlg);
					lv_notifiers.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				fromLoadMore = false;

				if (dlg != null)
					dlg.dismiss();

				mCallback.onQueryCompleted(error, null);
			}

		});

	}

	/**
	 * Reuses newFooter but replaces its text and removes the click listener, so tapping it does
	 * nothing.
	 */
	private void setOMatches()
	{
		tv_get_more = newFooter();
		tv_get_more.setText(R.string.NofiersList_NoMatches);
		tv_get_more.setOnClickListener(null);
		lv_notifiers.addFooterView(tv_get_more);
	}

	private TextView newFooter()
	{
		TextView tv_get_more = new TextView(activity);
		tv_get_more.setText(R.string.NotifiersList_Tap_get_more);
		tv_get_more.setGravity(Gravity.CENTER);
		tv_get_more.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tv_get_more.setTextColor(Color.DKGRAY);

		return tv_get_more;
	}

	/**
	 * The listener captures the same filters, type and cursor, so each tap repeats the query for
	 * the next page.
	 */
	private void addFooter(final Map<NotifiersRequests.SearchFields, String> params, final NotifiersRequests.NotifiersType notifiersType, final String lastServed)
	{
		tv_get_more = newFooter();

		lv_notifiers.addFooterView(tv_get_more);

		tv_get_more.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Must be set before query runs, because onComplete reads it to choose between
				// appending and replacing.
				fromLoadMore = true;

				query(params, notifiersType, lastServed);
			}
		});
	}

	/** GVCustomDialog related */

	private void showDialog(int dlgtypeCustomMessage, String message)
	{
		// One dialog is reused across calls; only its key listener and type change.
		if (dlg == null) dlg = new CustomDialog(activity);

		// On back pressed
		DialogInterface.OnKeyListener keyListener1 = new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dlg.dismiss();
				}

				return true;
			}
		};

		dlg.setOnKeyListener(keyListener1);

		// For the progress type, this listener replaces the default one, so back also tells the
		// activity before dismissing.
		switch (dlgtypeCustomMessage)
		{

			// progress dialog
			case 2:

				DialogInterface.OnKeyListener keyListener2 = new DialogInterface.OnKeyListener()
				{
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event)
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							mCallback.onBackWasPressed();
							dlg.dismiss();
						}

						return true;
					}
				};

				dlg.setOnKeyListener(keyListener2);
				break;
		}

		dlg.showGVDialog(dlgtypeCustomMessage, message);
	}

}
