package com.privenex.snotify.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.support.v7.view.menu.MenuView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.R;
import com.privenex.snotify.RequestListener;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Jobs 3 to 5: messages a notifier sends reach the grouped list, and are read, favoured, deleted,
 * answered and their files fetched, each from MessagesGrouped against the stub server and the
 * real database.
 */
public class MessagesTest extends AppTestBase {

	private static final String TOWN_HALL = "600000001", CAFE = "600000002";

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, String> sessions = new HashMap<>();
	private User user;
	private ShowMessageWithFragment2 show;

	@Test
	public void sentMessagesReachTheGroupedList() {
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Water cut", null);
		send(TOWN_HALL, "Market day", null);
		send(CAFE, "Lunch menu", null);
		deliver();
		ListView list = (ListView) grouped.findViewById(R.id.lv_messages);
		assertTrue(waitFor(() -> texts(list).matches("(?s).*Plaza Cafe.*Town Hall.*")));
		assertEquals("2", ((TextView) row(list, "Town Hall").findViewById(R.id.tv_messages_unread)).getText().toString());

		((EditText) grouped.findViewById(R.id.et_msg_search)).setText("plaza");
		grouped.findViewById(R.id.btn_msg_search).performClick();
		assertTrue(waitFor(() -> texts(list).contains("Plaza Cafe") && !texts(list).contains("Town Hall")));
	}

	@Test
	public void openingAMessageMarksItRead() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		String market = send(TOWN_HALL, "Market day", null);
		deliver();
		DetailsActivity2 details = open(grouped, "Market day");
		assertTrue(waitFor(() -> !stored(market).isUnread() && !onServer(market).isUnread()));
		assertTrue(stored(water).isUnread());

		fling(details, -200);
		assertTrue(waitFor(() -> shown(details, "Water cut") && !stored(water).isUnread()));
		assertFalse(onServer(water).isUnread());
		fling(details, 200);
		assertTrue(waitFor(() -> shown(details, "Market day")));
	}

	@Test
	public void favouritesMoveIntoTheFavouritesScreen() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		deliver();
		DetailsActivity2 details = open(grouped, "Water cut");
		assertTrue(waitFor(() -> shown(details, "Water cut")));
		details.findViewById(R.id.tb_favorite).performClick();
		assertTrue(waitFor(() -> stored(water).isFavorite() && onServer(water).isFavorite()));

		shadowOf(grouped).clickMenuItem(android.R.id.home);
		ListView menu = ((ListFragment) grouped.getSupportFragmentManager().findFragmentByTag("slide_menu_list")).getListView();
		assertTrue(waitFor(() -> menu.isShown() && menu.getChildCount() > 2));
		menu.performItemClick(menu.getChildAt(3), 3, 3);
		assertEquals(QueryNotifiers.class.getName(), shadowOf(grouped).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(menu.getChildAt(4), 4, 4);
		assertEquals(QueryProximity.class.getName(), shadowOf(grouped).getNextStartedActivity().getComponent().getClassName());
		menu.performItemClick(menu.getChildAt(2), 2, 2);
		ShowFavoritesWithFragment2 favourites = next(grouped, ShowFavoritesWithFragment2.class);
		ListView list = (ListView) favourites.findViewById(R.id.lv_message_list);
		assertTrue(waitFor(() -> texts(list).contains("Water cut")));

		row(list, "Water cut").findViewById(R.id.cb_clean).performClick();
		action(favourites, R.id.not_favorite);
		assertTrue(waitFor(() -> !texts(list).contains("Water cut") && !stored(water).isFavorite()));
		assertFalse(onServer(water).isFavorite());
	}

	@Test
	public void deletingRemovesMessagesAndGroups() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		String market = send(TOWN_HALL, "Market day", null);
		deliver();
		ListView groups = (ListView) grouped.findViewById(R.id.lv_messages);
		notifier(grouped, groups);
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		assertTrue(waitFor(() -> texts(list).contains("Market day")));
		((EditText) show.findViewById(R.id.et_search)).setText("water");
		show.findViewById(R.id.btn_search).performClick();
		assertTrue(waitFor(() -> texts(list).contains("Water cut") && !texts(list).contains("Market day")));
		row(list, "Water cut").findViewById(R.id.btn_delete).performClick();
		assertTrue(waitFor(() -> !texts(list).contains("Water cut") && stored(water) == null));
		assertNull(onServer(water));

		show.onBackPressed();
		row(groups, "Town Hall").findViewById(R.id.cb_clean).performClick();
		action(grouped, R.id.group_del);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_button).performClick();
		assertTrue(waitFor(() -> !texts(groups).contains("Town Hall") && stored(market) == null));
		assertNull(onServer(market));
	}

	@Test
	public void aReplyReachesTheServer() {
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Water cut", null);
		deliver();
		DetailsActivity2 details = open(grouped, "Water cut");
		assertTrue(waitFor(() -> shown(details, "Water cut")));
		details.findViewById(R.id.btn_reply).performClick();
		SendMessage reply = next(details, SendMessage.class);
		((EditText) reply.findViewById(R.id.et_message)).setText("Until when?");
		reply.findViewById(R.id.btn_send).performClick();
		assertTrue(waitFor(reply::isFinishing));
		shadowOf(details).receiveResult(reply.getIntent(), shadowOf(reply).getResultCode(), shadowOf(reply).getResultIntent());
		shadowOf(show).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		assertTrue(waitFor(() -> texts(list).contains("FWD: Water cut")));

		Map<MessagesRequests.SearchFields, String> fields = Collections.singletonMap(MessagesRequests.SearchFields.NOTIFIER, "1");
		Message sent = MessagesTest.<List<Message>> call(l -> MessagesRequests.restoreMessages(fields, l)).stream().filter(m -> m.getType() == Message.MessageType.OUTGOING).findFirst().get();
		assertEquals("FWD: Water cut", sent.getSubject());
		assertEquals("Until when?", sent.getMessage());
	}

	@Test
	public void anAttachmentIsDownloadedToAFile() throws Exception {
		File file = new File(app.getCacheDir(), "notice.txt");
		Files.write(file.toPath(), "Opening hours 9-14".getBytes(StandardCharsets.UTF_8));
		MessagesGrouped grouped = start();
		send(TOWN_HALL, "Opening hours", file);
		deliver();
		DetailsActivity2 details = open(grouped, "Opening hours");
		assertTrue(waitFor(() -> shown(details, "Opening hours")));
		assertEquals("notice.txt", ((TextView) details.findViewById(R.id.tv_doc_name)).getText().toString());

		details.findViewById(R.id.btn_attachment).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Intent[] view = new Intent[1];
		assertTrue(waitFor(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null));
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		File got = new File(view[0].getData().getPath());
		assertEquals("Opening hours 9-14", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));

		details.findViewById(R.id.btn_attachment).performClick();
		((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
		assertTrue(waitFor(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null));
		Intent share = view[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(got), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void aRefusingServerChangesNothing() {
		MessagesGrouped grouped = start();
		String water = send(TOWN_HALL, "Water cut", null);
		deliver();
		ListView groups = (ListView) grouped.findViewById(R.id.lv_messages);
		notifier(grouped, groups);
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		assertTrue(waitFor(() -> texts(list).contains("Water cut")));
		// The phone signs in on another device: the server drops this session
		call(l -> UserRequests.resendCode("34", "600000100", l));
		call(l -> UserRequests.sendCode("34", "600000100", server.lastCode("34", "600000100"), l));

		ToggleButton favourite = (ToggleButton) row(list, "Water cut").findViewById(R.id.tb_favorites);
		favourite.performClick();
		assertTrue(waitFor(() -> !favourite.isChecked() && !ShadowDialog.getLatestDialog().isShowing()));
		row(list, "Water cut").findViewById(R.id.btn_delete).performClick();
		assertTrue(waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(show.getString(R.string.unauthorized_user))));
		assertTrue(texts(list).contains("Water cut"));
		assertFalse(stored(water).isFavorite());
	}

	// ---------------------------------------------------------------- helpers

	/** A new user signs up, registers for push and opens the main screen, which sends a user with no messages to the catalogue. */
	private MessagesGrouped start() {
		signIn("600000100");
		user = SessionInfo.getUser();
		call(l -> UserRequests.registerNotifications("gcm-user", l));
		MessagesGrouped grouped = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		assertTrue(waitFor(() -> shadowOf(grouped).getNextStartedActivity() != null));
		return grouped;
	}

	/** Registers and validates the phone against the server and keeps the session as LoginActivity does. */
	private void signIn(String mobile) {
		if (!sessions.containsKey(mobile)) {
			call(l -> UserRequests.register("34", mobile, null, null, null, l));
			sessions.put(mobile, call(l -> UserRequests.sendCode("34", mobile, server.lastCode("34", mobile), l)));
		}
		String hash = sessions.get(mobile);
		User u = call(l -> UserRequests.login("34", hash, mobile, l));
		SessionInfo.setHashCode(hash);
		SessionInfo.setPrefix("34");
		SessionInfo.setUser(u);
	}

	/** The notifier run from that phone sends the user a message (with a file, if given); returns its id. */
	private String send(String runner, String subject, File file) {
		signIn(runner);
		String answer = call(l -> MessagesRequests.adminSendMessage(subject, "<p>" + subject + ", details</p>", user.getId(), file, new HashMap<>(), l));
		signIn("600000100");
		try {
			return new JSONObject(answer).getJSONObject("response").getString("id");
		} catch (Exception e) {
			throw new AssertionError(answer, e);
		}
	}

	/** Hands the pushes queued for the user to the app, as GCM does. */
	private void deliver() {
		for (Map<String, String> extras : server.takePushes("gcm-user")) {
			Intent i = new Intent(app.getPackageName() + ".GCMMessage");
			for (Map.Entry<String, String> e : extras.entrySet())
				i.putExtra(e.getKey(), e.getValue());
			app.sendOrderedBroadcast(i, null);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private ShowMessageWithFragment2 notifier(MessagesGrouped grouped, ListView groups) {
		assertTrue(waitFor(() -> texts(groups).contains("Town Hall")));
		row(groups, "Town Hall").findViewById(R.id.rl_front).performClick();
		return show = next(grouped, ShowMessageWithFragment2.class);
	}

	/** Opens the Town Hall's messages and the one with that subject. */
	private DetailsActivity2 open(MessagesGrouped grouped, String subject) {
		notifier(grouped, (ListView) grouped.findViewById(R.id.lv_messages));
		ListView list = (ListView) show.findViewById(R.id.lv_not_list);
		assertTrue(waitFor(() -> texts(list).contains(subject)));
		row(list, subject).findViewById(R.id.rl_middle_view).performClick();
		return next(show, DetailsActivity2.class);
	}

	/** Picks the item of the action bar shown for the checked rows. */
	private static void action(Activity activity, int id) {
		View[] item = new View[1];
		assertTrue(waitFor(() -> (item[0] = item(activity.getWindow().getDecorView(), id)) != null));
		item[0].performClick();
	}

	private static View item(View v, int id) {
		if (v instanceof MenuView.ItemView && v.isShown() && ((MenuView.ItemView) v).getItemData().getItemId() == id)
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (item(((ViewGroup) v).getChildAt(i), id) != null)
				return item(((ViewGroup) v).getChildAt(i), id);
		return null;
	}

	private static boolean shown(Activity details, String subject) {
		return subject.equals(((TextView) details.findViewById(R.id.tv_subject)).getText().toString());
	}

	/** Swipes across the message: to the left (dx < 0) for the next one, to the right for the previous one. */
	private static void fling(Activity details, float dx) {
		View web = details.findViewById(R.id.tv_message);
		long t = SystemClock.uptimeMillis();
		web.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 150 + dx / 2, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 150 + dx, 100, 0));
	}

	private Message stored(String id) {
		DBAdapter db = new DBAdapter(app).open();
		Message m = db.getMessage(id);
		db.close();
		return m;
	}

	private static Message onServer(String id) {
		return call(l -> MessagesRequests.getMessage(id, l));
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <T> T call(Consumer<RequestListener> request) {
		Object[] result = new Object[2];
		request.accept(new RequestListener() {
			public void onComplete(CustomResponse response) {
				result[0] = response.getContent();
				result[1] = true;
			}

			public void onError(CustomError error) {
				result[1] = error;
			}
		});
		assertTrue(waitFor(() -> result[1] != null));
		assertEquals(true, result[1]);
		return (T) result[0];
	}

	/** The row of the list that shows the text. */
	private static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError("no row with " + text + " in " + texts(list));
	}

	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}
}
