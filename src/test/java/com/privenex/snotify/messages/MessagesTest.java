/*
 * Drives the message screens against the server and the app database. Helpers switch one shared
 * session between the receiving phone and notifier phones: start signs the user in, registers the
 * device under "gcm-user" and opens MessagesGrouped. send signs in as a notifier, sends through
 * MessagesRequests and signs back in as the user, after which deliverPushes("gcm-user") hands the
 * server's pushes to the app. notifier and open walk from the group list to
 * ShowMessageWithFragment2, kept in show, and on to DetailsActivity2. stored reads the local copy
 * and onServer the server's, so most checks compare both.
 */
package com.privenex.snotify.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.support.v7.view.menu.MenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.notifiers.QueryNotifiers;
import com.privenex.snotify.proximity.QueryProximity;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.UserRequests;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Jobs 3 to 5: messages a notifier sends reach the grouped list, and are read, favoured, deleted,
 * answered and their files fetched, each from MessagesGrouped against the stub server and the
 * real database.
 */
public class MessagesTest extends AppTestBase {

	/**
	 * The phones of the two notifiers that send messages here.
	 */
	private static final String TOWN_HALL = "600000001", CAFE = "600000002";

	/**
	 * The hash each phone got at its first sign-in, so later switches log in with it instead of
	 * asking for a new code.
	 */
	private final Map<String, String> sessions = new HashMap<>();
	/**
	 * The receiving user, set by start; send addresses messages to its id.
	 */
	private User user;
	/**
	 * Set by notifier; aReplyReachesTheServer hands results back to it.
	 */
	private ShowMessageWithFragment2 show;

	@Test
	public void sentMessagesReachTheGroupedList() {
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Water cut", null);
		send(TOWN_HALL, "Market day", null);
		send(CAFE, "Lunch menu", null);
		// One delivery after all three sends carries all three pushes.
		deliverPushes("gcm-user");
		ListView list = (ListView) grouped.findViewById(R.id.lv_messages);
		// (?s) lets the dots match across lines. Plaza Cafe must come before Town Hall because its
		// message is the newest.
		until(() -> texts(list).toString().matches("(?s).*Plaza Cafe.*Town Hall.*"));
		// Town Hall's two messages are both unread.
		assertEquals("2", ((TextView) row(list, "Town Hall").findViewById(R.id.tv_messages_unread)).getText().toString());

		((EditText) grouped.findViewById(R.id.et_msg_search)).setText("plaza");
		// The lowercase "plaza" still matches Plaza Cafe.
		grouped.findViewById(R.id.btn_msg_search).performClick();
		until(() -> texts(list).contains("Plaza Cafe") && !texts(list).contains("Town Hall"));
	}

	@Test
	public void openingAMessageMarksItRead() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		String market = send(TOWN_HALL, "Market day", null);
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Market day");
		// The opened message is marked read both locally and on the server, while the other one
		// stays unread.
		until(() -> !stored(market).isUnread() && !onServer(market).isUnread());
		assertTrue(stored(water).isUnread());

		// Flinging with -1 steps to Water cut, the older message, which is marked read on arrival;
		// flinging with 1 steps back.
		fling(details.findViewById(R.id.tv_message), -1);
		until(() -> shown(details, "Water cut") && !stored(water).isUnread());
		assertFalse(onServer(water).isUnread());
		fling(details.findViewById(R.id.tv_message), 1);
		until(() -> shown(details, "Market day"));
	}

	@Test
	public void favouritesMoveIntoTheFavouritesScreen() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Water cut");
		until(() -> shown(details, "Water cut"));
		details.findViewById(R.id.tb_favorite).performClick();
		until(() -> stored(water).isFavorite() && onServer(water).isFavorite());

		ListView menu = slidingMenu(grouped);
		// Menu positions as asserted: 3 opens the catalogue, 4 proximity and 2 favourites.
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		assertEquals(QueryNotifiers.class.getName(), shadowOf(grouped).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		assertEquals(QueryProximity.class.getName(), shadowOf(grouped).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		ShowFavoritesWithFragment2 favourites = next(grouped, ShowFavoritesWithFragment2.class);
		ListView list = (ListView) favourites.findViewById(R.id.lv_message_list);
		until(() -> texts(list).contains("Water cut"));

		// Checking the row shows the action bar, whose not_favorite item removes the checked rows
		// from favourites.
		row(list, "Water cut").findViewById(R.id.cb_clean).performClick();
		action(favourites, R.id.not_favorite);
		until(() -> !texts(list).contains("Water cut") && !stored(water).isFavorite());
		assertFalse(onServer(water).isFavorite());
	}

	@Test
	public void deletingRemovesMessagesAndGroups() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		String market = send(TOWN_HALL, "Market day", null);
		deliverPushes("gcm-user");
		ListView groups = (ListView) grouped.findViewById(R.id.lv_messages);
		// Also sets show, which the list below is read from.
		notifier(grouped, groups);
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		until(() -> texts(list).contains("Market day"));
		((EditText) show.findViewById(R.id.et_search)).setText("water");
		show.findViewById(R.id.btn_search).performClick();
		until(() -> texts(list).contains("Water cut") && !texts(list).contains("Market day"));
		// The row's own delete removes the message locally and on the server.
		row(list, "Water cut").findViewById(R.id.btn_delete).performClick();
		until(() -> !texts(list).contains("Water cut") && stored(water) == null);
		assertNull(onServer(water));

		show.onBackPressed();
		// Deleting a whole group goes through a check box, the action bar and a confirm dialog.
		row(groups, "Town Hall").findViewById(R.id.cb_clean).performClick();
		action(grouped, R.id.group_del);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		until(() -> !texts(groups).contains("Town Hall") && stored(market) == null);
		assertNull(onServer(market));
	}

	@Test
	public void aReplyReachesTheServer() {
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Water cut", null);
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Water cut");
		until(() -> shown(details, "Water cut"));
		details.findViewById(R.id.btn_reply).performClick();
		SendMessage reply = next(details, SendMessage.class);
		((EditText) reply.findViewById(R.id.et_message)).setText("Until when?");
		reply.findViewById(R.id.btn_send).performClick();
		until(reply::isFinishing);
		// Results are passed back by hand, first from the reply to the details screen and then
		// from the details screen to the list, so that the list reloads.
		shadowOf(details).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		shadowOf(show).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		// The reply appears in the notifier's list under the subject prefixed with "FWD: ".
		until(() -> texts(list).contains("FWD: Water cut"));

		Map<MessagesRequests.SearchFields, String> fields = Collections.singletonMap(MessagesRequests.SearchFields.NOTIFIER, "1");
		// The server's messages for notifier "1" are restored, and the outgoing one is the reply.
		Message sent = MessagesTest.<List<Message>> call(l -> MessagesRequests.restoreMessages(fields, l)).stream().filter(m -> m.getType() == Message.MessageType.OUTGOING).findFirst().get();
		assertEquals("FWD: Water cut", sent.getSubject());
		assertEquals("Until when?", sent.getMessage());
	}

	@Test
	public void anAttachmentIsDownloadedToAFile() throws Exception {
		// A file in the cache directory is sent as the attachment.
		File file = new File(app.getCacheDir(), "notice.txt");
		Files.write(file.toPath(), "Opening hours 9-14".getBytes(StandardCharsets.UTF_8));
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Opening hours", file);
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Opening hours");
		until(() -> shown(details, "Opening hours"));
		assertEquals("notice.txt", ((TextView) details.findViewById(R.id.tv_doc_name)).getText().toString());

		details.findViewById(R.id.btn_attachment).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Intent[] view = new Intent[1];
		until(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		File got = new File(view[0].getData().getPath());
		assertEquals("Opening hours 9-14", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

		details.findViewById(R.id.btn_attachment).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		until(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null);
		Intent share = view[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(got), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aRefusingServerChangesNothing() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		deliverPushes("gcm-user");
		ListView groups = (ListView) grouped.findViewById(R.id.lv_messages);
		notifier(grouped, groups);
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		until(() -> texts(list).contains("Water cut"));
		// The phone signs in on another device: the server drops this session
		signInElsewhere("34", "600000100");

		ToggleButton favourite = (ToggleButton) row(list, "Water cut").findViewById(R.id.tb_favorites);
		favourite.performClick();
		// The favourite toggle goes back to unchecked once the refused request's dialog has
		// closed.
		until(() -> !favourite.isChecked() && !ShadowDialog.getLatestDialog().isShowing());
		row(list, "Water cut").findViewById(R.id.btn_delete).performClick();
		// The refused delete shows the unauthorized message and leaves the row and the stored
		// flags unchanged.
		until(() -> message().equals(show.getString(R.string.unauthorized_user)));
		assertTrue(texts(list).contains("Water cut"));
		assertFalse(stored(water).isFavorite());
	}

	@Test
	public void pushesReachNoReceiverAnotherAppCanSendTo() throws Exception {
		// Checked on the registrations: Robolectric hands a receiver the sender's context, so another
		// app's broadcast can't be followed through here as on a device
		start();
		// Only receivers whose filter has the package's ".GCMMessage" action are checked.
		List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers().stream()
				.filter(w -> w.getIntentFilter().hasAction(app.getPackageName() + ".GCMMessage")).collect(Collectors.toList());
		// NotificationsReceiver and the open MessagesGrouped's
		assertEquals(2, receivers.size());
		for (ShadowApplication.Wrapper w : receivers)
			assertTrue(w.broadcastReceiver.toString(), (w.flags & Context.RECEIVER_NOT_EXPORTED) != 0 || w.broadcastPermission != null
					&& app.getPackageManager().getPermissionInfo(w.broadcastPermission, 0).protectionLevel == PermissionInfo.PROTECTION_SIGNATURE);
	}

	@Test
	public void anEmptyFurtherPageKeepsTheMessagesShown() {
		signIn("600000100");
		// 21 Town Hall messages, a page and one more
		ArrayList<Message> messages = new ArrayList<>();
		// i runs from 0 to 20, giving 21 messages with ids 1100 to 1120 and dates 2000 to 2020: a
		// page of 20 plus one more.
		for (int i = 0; i <= 20; i++) {
			Message m = new Message();
			m.setId(String.valueOf(1100 + i));
			m.setDate(2000 + i);
			m.setNotifierId("1");
			m.setSubject("Notice " + i);
			m.setType(Message.MessageType.INCOMING);
			messages.add(m);
		}
		DBAdapter db = new DBAdapter(app).open();
		db.insertMessages(messages);
		db.close();
		show = Robolectric.buildActivity(ShowMessageWithFragment2.class, new Intent().putExtra("notifierId", "1").putExtra("notifierName", "Town Hall")).setup().get();
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		until(() -> rows(list) == 20 && list.getFooterViewsCount() == 1);
		// The oldest, the one more, is gone before the next page is asked for
		db.open().deleteMessage("1100");
		db.close();
		// The last position is the footer, and clicking its view asks for the next page.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		// The wait ends once the empty page is handled, shown either by the footer going away or
		// by rows dropping; 20 rows must remain.
		until(() -> list.getFooterViewsCount() == 0 || rows(list) < 20);
		assertEquals(20, rows(list));
	}

	@Test
	public void aMessageWhoseBodyCouldNotBeFetchedIsShared() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		// The phone signs in on another device: the server drops this session, so no body comes
		signInElsewhere("34", "600000100");
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Water cut");
		until(() -> shown(details, "Water cut") && !ShadowDialog.getLatestDialog().isShowing());
		// No body was stored, because the request for it was refused.
		assertNull(stored(water).getMessage());

		details.findViewById(R.id.btn_share).performClick();
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Sharing still produces a text, and the trimmed text is compared.
		assertEquals("Water cut, details", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());
	}

	// ---------------------------------------------------------------- helpers

	/** A new user signs up, registers for push and opens the main screen, which sends a user with no messages to the catalogue. */
	private MessagesGrouped start() {
		signIn("600000100");
		user = SessionInfo.getUser();
		// Registers "gcm-user" as this user's push id, so deliverPushes("gcm-user") reaches this
		// device.
		call(l -> UserRequests.registerNotifications("gcm-user", l));
		MessagesGrouped grouped = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		started(grouped, QueryNotifiers.class);
		return grouped;
	}

	/** Signs the phone in, the first time with the code the server texted, later with the hash kept. */
	private void signIn(String mobile) {
		// The first sign-in for a phone uses a texted code and keeps the hash; later ones log in
		// with that hash.
		if (sessions.containsKey(mobile))
			logIn("34", mobile, sessions.get(mobile));
		else
			sessions.put(mobile, signIn("34", mobile));
	}

	/** The notifier run from that phone sends the user a message (with a file, if given); returns its id. */
	private String send(String runner, String subject, File file) {
		signIn(runner);
		// The body is the subject wrapped in a paragraph; for example, "Water cut" sends "<p>Water
		// cut, details</p>".
		String answer = call(l -> MessagesRequests.adminSendMessage(subject, "<p>" + subject + ", details</p>", user.getId(), file, new HashMap<>(), l));
		// Signs back in so the current session is the user's again.
		signIn("600000100");
		try {
			return new JSONObject(answer).getJSONObject("response").getString("id");
		} catch (Exception e) {
			// The server's answer becomes the failure message when it has no id.
			throw new AssertionError(answer, e);
		}
	}

	private ShowMessageWithFragment2 notifier(MessagesGrouped grouped, ListView groups) {
		until(() -> texts(groups).contains("Town Hall"));
		// rl_front is the part of the group row that opens the notifier's messages.
		row(groups, "Town Hall").findViewById(R.id.rl_front).performClick();
		return show = next(grouped, ShowMessageWithFragment2.class);
	}

	/** Opens the Town Hall's messages and the one with that subject. */
	private DetailsActivity2 open(MessagesGrouped grouped, String subject) {
		notifier(grouped, (ListView) grouped.findViewById(R.id.lv_messages));
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		until(() -> texts(list).contains(subject));
		row(list, subject).findViewById(R.id.rl_middle_view).performClick();
		return next(show, DetailsActivity2.class);
	}

	/** Picks the item of the action bar shown for the checked rows. */
	private static void action(Activity activity, int id) {
		View[] item = new View[1];
		// Polled because the action bar appears only after a row is checked.
		until(() -> (item[0] = item(activity.getWindow().getDecorView(), id)) != null);
		item[0].performClick();
	}

	private static View item(View v, int id) {
		// Only a shown action-bar item view with that item id matches.
		if (v instanceof MenuView.ItemView && v.isShown() && ((MenuView.ItemView) v).getItemData().getItemId() == id)
			return v;
		// Depth-first search; on a hit, the matching child is searched a second time to return the
		// item.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (item(((ViewGroup) v).getChildAt(i), id) != null)
				return item(((ViewGroup) v).getChildAt(i), id);
		return null;
	}

	private static boolean shown(Activity details, String subject) {
		return subject.equals(((TextView) details.findViewById(R.id.tv_subject)).getText().toString());
	}

	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/**
	 * Returns null once the message is deleted.
	 */
	private Message stored(String id) {
		DBAdapter db = new DBAdapter(app).open();
		Message m = db.getMessage(id);
		db.close();
		return m;
	}

	@Test
	public void aDroppedAttachmentIsFetchedAgain() throws Exception {
		File file = new File(app.getCacheDir(), "notice.txt");
		Files.write(file.toPath(), "Opening hours 9-14".getBytes(StandardCharsets.UTF_8));
		MessagesGrouped grouped = start();
		String id = send(TOWN_HALL, "Opening hours", file);
		deliverPushes("gcm-user");
		DetailsActivity2 details = open(grouped, "Opening hours");
		// Waiting for the server's read flag makes sure opening the message has finished before
		// the file server is swapped.
		until(() -> shown(details, "Opening hours") && !onServer(id).isUnread());
		// From here the file comes from a server whose first answer breaks off after "Opening"
		int[] calls = { 0 };
		// calls is incremented before the check, so it is 1 after the first answer, which stops
		// after "Opening" and then throws.
		HttpServer files = serve("/api/message/file", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write((calls[0]++ == 0 ? "Opening" : "Opening hours 9-14").getBytes(StandardCharsets.UTF_8));
			ex.getResponseBody().flush();
			if (calls[0] == 1)
				throw new IOException("connection dropped");
			ex.close();
		});
		// Two attempts: the first gets the cut-off download and the second gets the whole file.
		for (int i = 0; i < 2; i++) {
			details.findViewById(R.id.btn_attachment).performClick();
			((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
			until(() -> !ShadowDialog.getLatestDialog().isShowing());
		}
		files.stop(0);
		// The opened file holds the full text, so the cut-off first copy was not reused.
		File got = new File(shadowOf(details).getNextStartedActivity().getData().getPath());
		assertEquals("Opening hours 9-14", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
	}
}
