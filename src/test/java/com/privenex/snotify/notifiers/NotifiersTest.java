/*
 * Drives the notifier catalogue and a notifier's page through their real views under Robolectric,
 * against the stub server the base class provides. Every test starts with catalogue(), which signs
 * in, optionally subscribes through NotifiersRequests, and opens QueryNotifiers from the messages
 * screen's sliding menu. tab() then picks a radio button and waits for the progress dialog to
 * close before returning that tab's ListView. menu() and pick() open a row's popup and click an
 * item by its title, and state() reads a row's status text, so assertions compare against string
 * resources rather than literals. Effects on the server side are checked by replaying the
 * operator's own requests in operatorSends().
 */
package com.privenex.snotify.notifiers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.ServerURLs;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Notifier;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.NotifiersRequests;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The notifier catalogue (QueryNotifiers and its lists) and a notifier's page (ShowNotifier), each
 * reached from the sliding menu of the messages screen by a signed-in user, against the stub server.
 */
public class NotifiersTest extends AppTestBase {

	@Test
	public void subscribingFromTheListDeliversTheNotifiersMessages() throws Exception {
		// No subscriptions beforehand, so every notifier starts as not subscribed.
		QueryNotifiers q = catalogue();
		ListView all = tab(q, R.id.rb_all, R.id.frag_allnotifiers_all);
		// The subscription request is asynchronous, so the row's state text is polled until it
		// changes rather than read at once.
		pick(menu(row(all, "Plaza Cafe")), R.string.title_subscribe);
		until(() -> state(all, "Plaza Cafe").equals(q.getString(R.string.subscribed)));

		// The only user the operator can list is the one just subscribed, so the returned ids are
		// exactly that user's; sending to them is what lets restoreMessages below find the
		// message.
		assertEquals(Arrays.asList(SessionInfo.getUserID()), operatorSends("600000002", "Lunch menu"));
		// An empty search map asks for the user's messages without filters; the one just sent is
		// expected at index 0.
		List<Message> got = call(l -> MessagesRequests.restoreMessages(new HashMap<MessagesRequests.SearchFields, String>(), l));
		assertEquals("Lunch menu", got.get(0).getSubject());
		// The Mine tab is visited here after the subscription, and tab() waits for its download,
		// so it shows the new state as well.
		assertEquals(q.getString(R.string.subscribed), state(tab(q, R.id.rb_mine, R.id.frag_allnotifiers_mine), "Plaza Cafe"));
	}

	@Test
	public void unsubscribingUndoesIt() throws Exception {
		// Subscribed to notifier "2" beforehand, so the row starts in the Mine tab.
		QueryNotifiers q = catalogue("2");
		ListView mine = tab(q, R.id.rb_mine, R.id.frag_allnotifiers_mine);
		pick(menu(row(mine, "Plaza Cafe")), R.string.title_unsubscribe);
		// Unsubscribing drops the row from the Mine list, so its disappearance is what marks the
		// request as done.
		until(() -> !texts(mine).contains("Plaza Cafe"));

		// The operator's user list is now empty, so nothing is sent and no ids come back.
		assertEquals(new ArrayList<String>(), operatorSends("600000002", "Lunch menu"));
		assertEquals(q.getString(R.string.notsubscribed), state(tab(q, R.id.rb_all, R.id.frag_allnotifiers_all), "Plaza Cafe"));
	}

	@Test
	public void aScannedCodeConfirmedSubscribesToItsNotifier() {
		QueryNotifiers q = catalogue();
		// The code read is a notifier id; the app answers with a dialog asking to confirm the
		// subscription.
		scan(q, "3");
		Dialog ask = ShadowDialog.getLatestDialog();
		// Confirming sends the subscription; the dialog stays up until the request ends, so its
		// closing marks completion.
		ask.findViewById(R.id.ok_button).performClick();
		until(() -> !ask.isShowing());

		assertEquals(q.getString(R.string.subscribed), state(tab(q, R.id.rb_all, R.id.frag_allnotifiers_all), "Central Market"));
	}

	@Test
	public void aScoreGivenOnTheNotifiersPageIsStoredByTheServer() {
		QueryNotifiers q = catalogue();
		ListView all = tab(q, R.id.rb_all, R.id.frag_allnotifiers_all);
		// The row's middle opens the notifier's page; its tb_not button would open the popup
		// instead.
		row(all, "Plaza Cafe").findViewById(R.id.ll_middle).performClick();
		ShowNotifier page = next(q, ShowNotifier.class);
		TextView state = (TextView) page.findViewById(R.id.tv_state);
		RatingBar rating = (RatingBar) page.findViewById(R.id.rating_bar);
		assertEquals(page.getString(R.string.Text_Unsubscribed), state.getText().toString());
		// The rating bar is hidden while the user is not subscribed.
		assertFalse(rating.isShown());

		// The page's button has no tb_not child, so menu() clicks the button itself.
		pick(menu(page.findViewById(R.id.btn_sus)), R.string.title_subscribe);
		// The rating bar showing is the sign that the subscription reached the page.
		until(() -> rating.isShown());
		assertEquals(page.getString(R.string.Text_Subscribed), state.getText().toString());
		// Setting the score sends it to the server behind a progress dialog, which is awaited
		// before leaving.
		rating.setRating(5);
		until(() -> !ShadowDialog.getLatestDialog().isShowing());

		// Back to the list, the result parcelled as a device does
		page.onBackPressed();
		// The page's result intent goes through parcelled() before the catalogue receives it, so
		// the list sees only what survives parcelling.
		shadowOf(q).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), parcelled(shadowOf(page).getResultIntent()));
		until(() -> state(all, "Plaza Cafe").equals(q.getString(R.string.subscribed)));
		// Nearby is visited for the first time here, so its list is downloaded after the score was
		// stored and shows it.
		ListView nearby = tab(q, R.id.rb_nearby, R.id.frag_allnotifiers_nearby);
		// A delta of 0 demands exactly the 5 stars given.
		assertEquals(5f, ((RatingBar) row(nearby, "Plaza Cafe").findViewById(R.id.rb_score)).getRating(), 0);
	}

	@Test
	public void theMenusFollowSubscriptionFavouriteAndSilence() {
		// Subscribed to both "1" and "2", so both rows are in the Mine tab.
		QueryNotifiers q = catalogue("1", "2");
		ListView mine = tab(q, R.id.rb_mine, R.id.frag_allnotifiers_mine);
		// The notifier with id 1 has menus of its own
		assertEquals(titles(q, R.string.title_silence, R.string.title_unsubscribe), titles(menu(row(mine, "Town Hall"))));
		ListView plaza = menu(row(mine, "Plaza Cafe"));
		// Plaza Cafe's popup offers favouriting where Town Hall's does not.
		assertEquals(titles(q, R.string.title_silence, R.string.title_unsubscribe, R.string.title_add_favorite), titles(plaza));

		pick(plaza, R.string.title_add_favorite);
		// Favouriting is sent to the server, so the state is polled.
		until(() -> state(mine, "Plaza Cafe").equals(q.getString(R.string.subsandfav)));
		// The popup is opened again because its items are built each time it opens.
		plaza = menu(row(mine, "Plaza Cafe"));
		assertEquals(titles(q, R.string.title_silence, R.string.title_unsubscribe, R.string.title_remove_favorite), titles(plaza));

		// Silencing is kept on the device, so the state changes at once and is checked without
		// waiting.
		pick(plaza, R.string.title_silence);
		assertEquals(q.getString(R.string.favsil), state(mine, "Plaza Cafe"));
		assertTrue(SessionInfo.isNotAllowedNotifier("2"));
		// Once silenced, Silence is replaced by Activate.
		assertEquals(titles(q, R.string.title_activate, R.string.title_unsubscribe, R.string.title_remove_favorite), titles(menu(row(mine, "Plaza Cafe"))));

		// A fresh list from the server keeps the favourite, and the silence kept on the device
		ListView all = tab(q, R.id.rb_all, R.id.frag_allnotifiers_all);
		// This list comes new from the server, yet shows both the server's favourite and the
		// silence SessionInfo keeps.
		assertEquals(q.getString(R.string.favsil), state(all, "Plaza Cafe"));
		// Not subscribed: subscribe or favourite, which subscribes as well
		ListView market = menu(row(all, "Central Market"));
		// For an unsubscribed notifier the popup offers only subscribing and favouriting.
		assertEquals(titles(q, R.string.title_subscribe, R.string.title_add_favorite), titles(market));
		pick(market, R.string.title_add_favorite);
		until(() -> state(all, "Central Market").equals(q.getString(R.string.subsandfav)));
		// The Nearby tab, first visited now, shows the favourite made from the All tab.
		assertEquals(q.getString(R.string.subsandfav), state(tab(q, R.id.rb_nearby, R.id.frag_allnotifiers_nearby), "Central Market"));
	}

	@Test
	public void aScannedCodeOfNoNotifierShowsAnError() {
		QueryNotifiers q = catalogue();
		// No notifier has the code "999", so after confirming, the server's answer can't be read
		// as a notifier.
		scan(q, "999");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		// message() gives the text last shown to the user; it is polled until it becomes the
		// parsing error.
		until(() -> message().equals(q.getString(R.string.parsing_error)));
	}

	@Test
	public void aNotifierTheServerDoesNotListIsAnError() throws Exception {
		// A server whose answer lists no notifier
		HttpServer none = serve("/", x -> {
			// The length 2 is the byte count of the "{}" body written next.
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("{}".getBytes());
			x.close();
		});
		// A one-slot array lets the anonymous listener store the error while the reference stays
		// final.
		CustomError[] error = new CustomError[1];
		NotifiersRequests.getNotifier("2", new RequestListener<Notifier>() {
			public void onComplete(CustomResponse<Notifier> response) {
			}

			public void onError(CustomError e) {
				error[0] = e;
			}
		});
		// The server is stopped in finally so a failed wait doesn't leave it running for later
		// tests.
		try {
			until(() -> error[0] != null);
		} finally {
			// A delay of 0 stops it at once without waiting for exchanges in progress.
			none.stop(0);
		}
	}

	@Test
	public void aRefreshAfterAFailedLoadMoreShowsTheFirstPageAlone() throws Exception {
		// Must come before catalogue(), so the first download already sees 21 notifiers.
		moreNotifiers();
		QueryNotifiers q = catalogue();
		ListView all = tab(q, R.id.rb_all, R.id.frag_allnotifiers_all);
		// A page of 20 and the footer that loads the next one
		assertEquals(20 + 1, all.getCount());
		// The next page can't be had (no network), then the list is pulled to refresh
		ServerURLs.SERVER_PRO = "http://127.0.0.1:1/api/";
		// Position 20 is the footer; clicking it asks for the next page at an address where no
		// server is expected, so the load fails.
		all.getAdapter().getView(20, null, all).performClick();
		// The failure is shown as a message, which is awaited before the server address is
		// restored.
		until(() -> !message().isEmpty());
		ServerURLs.SERVER_PRO = server.baseUrl();
		// The refresh reloads from the first page after the failed load more.
		q.onRefreshList();
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		// Still 20 rows and the footer: no rows left over or repeated from the failed attempt.
		assertEquals(20 + 1, all.getCount());
	}

	// ---- helpers

	/** The stub server's first notifier listed 15 times more: 21 in all, more than a page of 20. */
	@SuppressWarnings("unchecked")
	private void moreNotifiers() throws Exception {
		// The stub server keeps its notifiers in a private field, reached by reflection.
		Field field = StubServer.class.getDeclaredField("notifiers");
		field.setAccessible(true);
		// Entries are keyed by id; each copy reuses notifier "1"'s entry under a new key, so the
		// list grows by 15.
		Map<String, Object> notifiers = (Map<String, Object>) field.get(server);
		for (int i = 0; i < 15; i++)
			notifiers.put("copy" + i, notifiers.get("1"));
	}

	/** A signed-in user (subscribed beforehand to the notifiers given) opens the catalogue from the messages screen's sliding menu. */
	private QueryNotifiers catalogue(String... subscribed) {
		// Prefix "34" and this mobile identify the user who browses the catalogue.
		signIn("34", "611111111");
		for (String id : subscribed)
			call(l -> NotifiersRequests.subscription(true, SessionInfo.getUserID(), id, l));
		// setup() takes the messages screen through create, start and resume, so its sliding menu
		// exists.
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		// Item 3 of the sliding menu opens the catalogue.
		shadowOf(slidingMenu(main)).performItemClick(3);
		QueryNotifiers q = next(main, QueryNotifiers.class);
		ListView mine = list(q, R.id.frag_allnotifiers_mine);
		// The Mine tab downloads on opening; its adapter being set marks the download done.
		until(() -> mine.getAdapter() != null);
		return q;
	}

	/** The operator of the notifier, on its own device: signs in, lists its users and sends each one a message. */
	private List<String> operatorSends(String mobile, String subject) throws Exception {
		// The account's hashcode is sent as the code that authenticates each of the operator's
		// requests.
		String code = account("34", mobile).getString("hashcode");
		// Users sit in a nested array under users.user.
		JSONArray users = new JSONObject(post("user/list", "prefix", "34", "mobile", mobile, "code", code)).getJSONObject("users").getJSONArray("user");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			ids.add(users.getJSONObject(i).getString("id"));
			// The subject is used as the body as well; one send per user listed.
			post("message/send/admin", "prefix", "34", "mobile", mobile, "code", code, "user", ids.get(i), "subject", subject, "message", subject);
		}
		return ids;
	}

	/** A barcode scanner app on the device returns the code read, as zxing's IntentIntegrator asks it to. */
	private void scan(QueryNotifiers q, String code) {
		// A scanner activity is registered with the package manager so the app's scan intent
		// resolves on the test device.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		// The action bar's scan item starts the scanner through an intent.
		shadowOf(q).clickMenuItem(R.id.action_read_qr_barcode);
		Intent started = shadowOf(q).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", started.getAction());
		// The scanner's result carries the code read and its format as extras.
		shadowOf(q).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
	}

	private static ListView list(QueryNotifiers q, int fragment) {
		// Each tab is its own fragment holding its own lv_notifiers list.
		return (ListView) q.getSupportFragmentManager().findFragmentById(fragment).getView().findViewById(R.id.lv_notifiers);
	}

	/** Picks the tab and waits for its list, downloaded on the first visit. */
	private static ListView tab(QueryNotifiers q, int button, int fragment) {
		q.findViewById(button).performClick();
		// The progress dialog closing marks the end of the tab's first download.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		return list(q, fragment);
	}

	private static String state(ListView list, String name) {
		return ((TextView) row(list, name).findViewById(R.id.tv_state)).getText().toString();
	}

	/** Opens the options popup of a row, or the page's subscription popup, and returns its items. */
	private static ListView menu(View rowOrButton) {
		// Rows have a tb_not button that opens their popup; any other view is clicked as is.
		View button = rowOrButton.findViewById(R.id.tb_not) != null ? rowOrButton.findViewById(R.id.tb_not) : rowOrButton;
		button.performClick();
		// The popup's content is a ListView whose items are MenuItems.
		return (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	private static List<String> titles(ListView items) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < items.getCount(); i++)
			titles.add(((MenuItem) items.getItemAtPosition(i)).getTitle().toString());
		return titles;
	}

	private static List<String> titles(Activity a, int... ids) {
		List<String> titles = new ArrayList<>();
		for (int id : ids)
			titles.add(a.getString(id));
		return titles;
	}

	private static void pick(ListView items, int title) {
		// Titles are compared as resolved text; a missing title fails the test instead of clicking
		// position -1.
		int i = titles(items).indexOf(items.getContext().getString(title));
		assertTrue(i >= 0);
		shadowOf(items).performItemClick(i);
	}
}
