/*
 * Exercises the proximity messages screen under Robolectric, with the device position set through
 * the shadow LocationManager. open() sets a last known fix at the centre constants, signs in, lets
 * the messages screen start the catalogue first, then clicks the proximity item of the sliding
 * menu and waits for the nearby list's adapter. restart() builds the screen again, so anything
 * saved must come back from storage rather than from memory. saved() switches to the saved tab,
 * body() reads what the details WebView was last given, and listen() runs the location service the
 * screen started so simulated fixes reach it.
 */
package com.privenex.snotify.proximity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.CustomLocationListener;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.notifiers.QueryNotifiers;
import com.privenex.snotify.notifiers.ShowNotifier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Proximity messages (job 7), reached as a user does: the main screen's sliding menu, its
 * proximity item, with the position the device's location gives.
 */
public class QueryProximityTest extends AppTestBase {

	// The catalogue's city centre: 501-504 lie within 5 km of it, 505 and 506 farther
	private static final double LAT = 39.9844579, LNG = -0.0449499;
	/**
	 * The mobile of the user open() signs in, reused later for the second sign-in elsewhere.
	 */
	private static final String MOBILE = "611223344";
	private static final String ROAD = "Road works on Calle Mayor", LUNCH = "Today's lunch menu";

	/**
	 * Its shadow sets the last known fix the screen reads and delivers simulated fixes.
	 */
	private final LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Test
	public void nearMessagesAreListedAndFarOnesAreNot() {
		List<String> rows = texts(list(open(), R.id.frag_prox_list));
		// The rows are the failure message, so a failing check shows what was listed.
		assertTrue(rows.toString(), rows.contains(ROAD) && rows.contains("Talk on Thursday"));
		assertFalse(rows.toString(), rows.contains("Fresh catch today") || rows.contains("Book fair"));
	}

	@Test
	public void savedMessagesAreAmongTheSavedOnesAfterARestartAndPage() {
		QueryProximity screen = open();
		ListView nearby = list(screen, R.id.frag_prox_list);
		// One by its star, one checked and saved from the action bar
		row(nearby, ROAD).findViewById(R.id.tb_not_favorite).performClick();
		// Checking a row marks it for the action bar's save.
		row(nearby, LUNCH).findViewById(R.id.cb_not_clean).performClick();
		screen.findViewById(R.id.action_fav).performClick();

		// A new instance reads the saved list from storage.
		screen = restart();
		ListView saved = saved(screen);
		assertTrue(texts(saved).toString(), texts(saved).contains(ROAD) && texts(saved).contains(LUNCH));
		// Neither starred nor checked, so it was not saved.
		assertFalse(texts(saved).contains("Oranges on offer"));

		// Newest first (same date: the higher id), then a swipe to the next one and back
		row(saved, LUNCH).findViewById(R.id.rl_middle).performClick();
		// next() takes the activity the row click started.
		ProxDetailsActivity details = next(screen, ProxDetailsActivity.class);
		until(() -> body(details).contains("Paella, grilled vegetables"));
		// A fling with -1 moves to the next saved message; 1 below comes back.
		fling(details.findViewById(R.id.textMessage), -1);
		until(() -> body(details).contains("Calle Mayor is closed"));
		fling(details.findViewById(R.id.textMessage), 1);
		until(() -> body(details).contains("Paella, grilled vegetables"));
	}

	@Test
	public void deletingSavedMessagesRemovesThem() {
		QueryProximity screen = open();
		row(list(screen, R.id.frag_prox_list), ROAD).findViewById(R.id.tb_not_favorite).performClick();
		row(list(screen, R.id.frag_prox_list), LUNCH).findViewById(R.id.tb_not_favorite).performClick();
		ListView saved = saved(screen);
		// One swiped open and deleted, the other checked and erased from the action bar
		View row = row(saved, ROAD);
		// A right swipe reveals the row's delete button, which is awaited before clicking.
		swipeRight(saved, row);
		until(() -> row.findViewById(R.id.btn_delete).isShown());
		row.findViewById(R.id.btn_delete).performClick();
		until(() -> !texts(saved).contains(ROAD));
		// The saved list's own checkbox marks the row for the contextual erase.
		row(saved, LUNCH).findViewById(R.id.cb_clean).performClick();
		screen.findViewById(R.id.menu_contextual_erase).performClick();
		until(() -> !texts(saved).contains(LUNCH));

		// With both deleted, the saved tab of a new screen shows only the no-matches text.
		assertTrue(texts(saved(restart())).contains(app.getString(R.string.dialog_o_matches)));
		// The database is read directly to prove the messages left storage, not just the list.
		DBAdapter db = new DBAdapter(app).open();
		assertTrue(db.getProximityMessages().isEmpty());
		db.close();
	}

	@Test
	public void openingAMessageShowsItsTextAndItsNotifier() {
		QueryProximity screen = open();
		// Rows of the nearby list open details from rl_prox_middle; saved rows use rl_middle.
		row(list(screen, R.id.frag_prox_list), ROAD).findViewById(R.id.rl_prox_middle).performClick();
		ProxDetailsActivity details = next(screen, ProxDetailsActivity.class);
		assertEquals(ROAD, ((TextView) details.findViewById(R.id.textSubject)).getText().toString());
		// The body loads after the subject, so it is polled.
		until(() -> body(details).contains("Calle Mayor is closed to traffic this week."));

		// The logo leads to the notifier's page
		details.findViewById(R.id.imageView3).performClick();
		// The logo click starts the notifier's page, taken with next().
		ShowNotifier notifier = next(details, ShowNotifier.class);
		assertTrue(texts(notifier.getWindow().getDecorView()).contains("Town Hall"));
	}

	@Test
	public void distanceSetAndNewPositionsAndRefusals() {
		// The distance the settings keep, in km: 502 at 0.47 km is in, 503 at 1.1 km is not
		SessionInfo.changeDistance(1f);
		// Opened after the distance is set, so the first query already uses 1 km.
		QueryProximity screen = open();
		List<String> rows = texts(list(screen, R.id.frag_prox_list));
		// Within 1 km: the lunch message in, the oranges left out.
		assertTrue(rows.toString(), rows.contains(LUNCH) && !rows.contains("Oranges on offer"));

		// A new fix from the location service reloads the list around it
		listen();
		// A fix far from the centre, so the centre's messages should give way to those near it.
		shadowOf(lm).simulateLocation(location(39.4699, -0.3763));
		until(() -> texts(list(screen, R.id.frag_prox_list)).contains("Book fair"));
		// The road works message lay near the old position and is gone from the reloaded list.
		assertFalse(texts(list(screen, R.id.frag_prox_list)).contains(ROAD));
		// One of them is saved, by its star
		row(list(screen, R.id.frag_prox_list), "Book fair").findViewById(R.id.tb_not_favorite).performClick();

		// Signed in again elsewhere, the session kept here is refused: the user is told, no list
		signInElsewhere("34", MOBILE);
		// The screen opened again uses the session this device still holds.
		QueryProximity refused = restart();
		// The refusal reaches the user as a message.
		assertEquals(app.getString(R.string.unauthorized_user), message());
		// Refused, the nearby list holds only the no-matches row.
		assertTrue(texts(list(refused, R.id.frag_prox_list)).contains(app.getString(R.string.dialog_o_matches)));

		// The message saved before, opened, gets no body: its subject is shared
		row(saved(refused), "Book fair").findViewById(R.id.rl_middle).performClick();
		// The saved copy opens in details even though the session is refused.
		ProxDetailsActivity details = next(refused, ProxDetailsActivity.class);
		// Without a body the WebView is sent to the app's error page.
		until(() -> "file:///android_asset/myerrorpage.html".equals(shadowOf((WebView) details.findViewById(R.id.textMessage)).getLastLoadedUrl()));
		details.findViewById(R.id.button_share).performClick();
		// Sharing starts a chooser, so the shared intent is the one inside EXTRA_INTENT.
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// With no body, the subject alone is shared.
		assertEquals("Book fair", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void inLandscapeRowsScrolledIntoSightShowTheirOwnItems() {
		// Landscape qualifiers are set before any activity is built, so the screens lay out in
		// landscape.
		RuntimeEnvironment.setQualifiers("+land");
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LAT, LNG));
		// The operator of a notifier: the menu ends with the notifier section, below the fold
		signIn("34", "600000002");
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		// started() takes the catalogue start that a user without messages gets first.
		started(main, QueryNotifiers.class);
		ListView menu = slidingMenu(main);
		// Swiped up, the first rows go and the notifier section comes in
		menu.scrollListBy(200);
		// The notifier section, shown only to an operator, comes into view after the scroll.
		assertTrue(texts(menu).toString(), texts(menu).contains(app.getString(R.string.menu_section_notifier)));

		// A starred row scrolled out of sight, the row scrolled in is not starred
		menu.performItemClick(null, 4, 4);
		// Position 4 now leads to the proximity screen, so the scrolled menu still maps rows to
		// items.
		ListView nearby = list(loaded(next(main, QueryProximity.class)), R.id.frag_prox_list);
		row(nearby, ROAD).findViewById(R.id.tb_not_favorite).performClick();
		// Starring sends a request behind a progress dialog, awaited before scrolling.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Scrolling by two rows makes the list reuse row views for rows coming into sight.
		nearby.scrollListBy(2 * row(nearby, ROAD).getHeight());
		// A row view reused from the starred one must show its own unstarred state.
		assertFalse(((ToggleButton) row(nearby, "Talk on Thursday").findViewById(R.id.tb_not_favorite)).isChecked());
	}

	// ------------------------------------------------------------------ helpers

	private static Location location(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		// The fix is stamped with the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** At the city centre, signed in: the main screen's menu, its proximity item. */
	private QueryProximity open() {
		// The screen reads this last known fix when it opens.
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(LAT, LNG));
		signIn("34", MOBILE);
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		// Without messages the user is first taken to the catalogue, and comes back from it
		started(main, QueryNotifiers.class);
		ListView menu = slidingMenu(main);
		// The clicked row's view is passed along with its position and id.
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		return loaded(next(main, QueryProximity.class));
	}

	/** The screen opened again, as after leaving it. */
	private QueryProximity restart() {
		// A new instance is built with no intent extras.
		return loaded(Robolectric.buildActivity(QueryProximity.class).setup().get());
	}

	private static QueryProximity loaded(QueryProximity screen) {
		// The adapter is set once the nearby list has loaded.
		until(() -> list(screen, R.id.frag_prox_list).getAdapter() != null);
		return screen;
	}

	/** The saved tab, once read. */
	private static ListView saved(QueryProximity screen) {
		// The radio button swaps in the saved fragment.
		screen.findViewById(R.id.rb_prox_fav).performClick();
		// Both the adapter and visibility are awaited, since the fragment may have loaded before
		// it is shown.
		until(() -> list(screen, R.id.frag_prox_fav).getAdapter() != null && list(screen, R.id.frag_prox_fav).isShown());
		return list(screen, R.id.frag_prox_fav);
	}

	/** Runs the location service the screen started, as the system would. */
	private void listen() {
		Intent intent;
		// Services started for other reasons are skipped until the one asked to start listening.
		while (!"startListening".equals((intent = shadowOf(app).getNextStartedService()).getAction()))
			;
		assertEquals(CustomLocationListener.class.getName(), intent.getComponent().getClassName());
		// Created and started as the system would, with no flags and start id 1, so the service
		// begins listening.
		Robolectric.buildService(CustomLocationListener.class, intent).create().startCommand(0, 1);
	}

	private static ListView list(QueryProximity screen, int fragment) {
		// Each tab's fragment holds its list as sw_list.
		return (ListView) screen.findViewById(fragment).findViewById(R.id.sw_list);
	}

	/** The message body the details screen shows. */
	private static String body(ProxDetailsActivity details) {
		// LoadData is null until the WebView has been given data.
		ShadowWebView.LoadData data = shadowOf((WebView) details.findViewById(R.id.textMessage)).getLastLoadData();
		try {
			// The loaded data is URL-encoded, so it is decoded before matching; the empty string
			// keeps callers polling.
			return data == null ? "" : URLDecoder.decode(data.data, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a charset every Java platform must support, so this is not expected to
			// happen.
			throw new AssertionError(e);
		}
	}
}
