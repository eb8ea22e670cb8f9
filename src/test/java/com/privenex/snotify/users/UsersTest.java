/*
 * Runs the notifier side of the app against the test server under Robolectric. Several users sign
 * up and subscribe, then the notifier's runner signs in, and the tests open its users and user
 * messages from the main screen's sliding menu. Each session is kept as a {hash, User} array, and
 * use switches to it, so requests made in between act as that user. A test switches back to runner
 * before it drives screens again. Results are read from the app's local DBAdapter, from the server
 * through request calls, and from visible list rows, mostly waiting with until for work the
 * screens finish later.
 */
package com.privenex.snotify.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.R;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.filechooser.FileChooser;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.NotifiersRequests;
import com.privenex.snotify.server_requests.UserRequests;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * A notifier's users and their messages (job 8): the runner of the catalogue's Town Hall (notifier
 * 1, phone 34 600000001) opens its users and the messages exchanged with them from the main
 * screen's sliding menu. Sessions are {hash, User}.
 */
public class UsersTest extends AppTestBase {

	/**
	 * Filled by signInAll; null until it runs.
	 */
	private Object[] ana, luis, runner;

	@Test
	public void theNotifierSeesTheUsersSubscribedToIt() {
		List<String> rows = texts(usersList().findViewById(R.id.list_view_users));
		assertTrue(rows.toString(), rows.contains("Ana Ruiz") && rows.contains("Luis Gil"));
		// Eva subscribed to notifier 2, so notifier 1's list must leave her out.
		assertFalse(rows.toString(), rows.contains("Eva Sanz"));
	}

	@Test
	public void aMessageReachesThatUserAndNoOther() {
		// compose clicks her row in the list and returns the SendUserMessage screen it starts.
		SendUserMessage send = compose(usersList(), "Ana Ruiz");
		// Ana has validated her mail and gets pushes: every channel is offered
		for (int box : new int[] { R.id.cb_push, R.id.cb_sms, R.id.cb_email })
			assertTrue(((CheckBox) send.findViewById(box)).isChecked());
		send(send, "Water cut", "No water on Monday");

		// stored waits until the runner's local DB has the message. The server copy is then read
		// as ana, who must get the body, and as luis, who must get null.
		String id = stored(ana, "Water cut");
		use(ana);
		assertEquals("No water on Monday", onServer(id).getMessage());
		use(luis);
		// luis is subscribed to the same notifier, so the null shows the message went to one user,
		// not to every subscriber.
		assertNull(onServer(id));
	}

	@Test
	public void aGalleryImageWithNoFilePathIsRefusedAndAMessageWithAFileCarriesIt() throws Exception {
		// The file goes in external storage, where the chooser is expected to list it by name.
		File file = new File(Environment.getExternalStorageDirectory(), "notice.txt");
		Files.write(file.toPath(), "Road closed on Monday".getBytes(StandardCharsets.UTF_8));
		SendUserMessage send = compose(usersList(), "Ana Ruiz");
		// A gallery picture the app finds no file for is refused, not attached as an empty file
		Robolectric.buildContentProvider(Gallery.class).create("photos.example");
		attach(send, R.id.btn_gallery);
		// The gallery's result is handed back by hand, carrying the content uri.
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://photos.example/7")));
		until(() -> message().equals(send.getString(R.string.error_msg_file)));

		attach(send, R.id.btn_file);
		FileChooser chooser = next(send, FileChooser.class);
		ListView files = list(chooser.getWindow().getDecorView());
		// Clicks every row whose item is "notice.txt", which leaves the chooser holding its
		// result.
		for (int i = 0; i < files.getCount(); i++)
			if ("notice.txt".equals(files.getItemAtPosition(i)))
				files.performItemClick(null, i, i);
		// The chooser's result code and intent are passed back to the send screen as if it had
		// returned.
		shadowOf(send).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		until(() -> "notice.txt".equals(((TextView) send.findViewById(R.id.tv_doc_name)).getText().toString()));
		send(send, "Road works", "See the notice");

		String id = stored(ana, "Road works");
		use(ana);
		Message got = onServer(id);
		assertEquals("notice.txt", got.getDocName());
		// The size on the server equals the written file's length.
		assertEquals(file.length(), got.getDocSize());
	}

	@Test
	public void readingAndReplyingOnTheNotifiersSideReachTheServer() throws Exception {
		File file = new File(app.getCacheDir(), "lamp.txt");
		Files.write(file.toPath(), "Lamp 12".getBytes(StandardCharsets.UTF_8));
		UserMessagesActivity messages = anaWrites(file, false);
		ListView list = (ListView) messages.findViewById(R.id.lv_userMessages);
		// The message is read at position 1 of the list.
		String id = ((Message) list.getItemAtPosition(1)).getId();
		// The server copy is unread before the details open; opening them must mark it read, which
		// is awaited below.
		assertTrue(adminCopy(id).isUnread());
		row(list, "Broken lamp").findViewById(R.id.rl_messages_middle).performClick();
		UserMessageDetailsActivity details = next(messages, UserMessageDetailsActivity.class);
		until(() -> !adminCopy(id).isUnread());

		// The attachment opens from the server's copy
		until(() -> texts(details.getWindow().getDecorView()).contains("lamp.txt"));
		details.findViewById(R.id.btn_attachment).performClick();
		// Empties the queue of started activities, so the next one read is the viewer started
		// after the popup pick.
		while (shadowOf(details).getNextStartedActivity() != null)
			;
		// Picks the first entry in the popup that the attachment button shows.
		list(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Intent[] view = new Intent[1];
		// Polls for a started activity and keeps its intent in the array so the lambda can set it.
		until(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null);
		// The viewed file holds the bytes ana sent.
		assertEquals("Lamp 12", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), StandardCharsets.UTF_8));

		((EditText) details.findViewById(R.id.et_umd_body)).setText("We will fix it");
		details.findViewById(R.id.btn_umsg_send).performClick();
		until(details::isFinishing);
		// The reply is stored under ana with "Fwd:" before the subject.
		String reply = stored(ana, "Fwd:Broken lamp");
		use(ana);
		assertEquals("We will fix it", onServer(reply).getMessage());
		use(runner);

		// Handing the details' result back makes the message list show the reply.
		shadowOf(messages).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		until(() -> texts(list).contains("Fwd:Broken lamp"));
	}

	@Test
	public void aRowSwipedOpenShowsItsDeleteButtonWhichDeletesTheMessage() throws Exception {
		ListView list = (ListView) anaWrites(null, false).findViewById(R.id.lv_userMessages);
		String id = ((Message) list.getItemAtPosition(1)).getId();
		View row = row(list, "Broken lamp"), front = row.findViewById(R.id.rl_front), delete = row.findViewById(R.id.btn_row_delete);
		swipeRight(list, row);
		// Waits for the front layer to reach its open translation of 150.
		until(() -> front.getTranslationX() == 150);
		// The button lies in the part of the back that the front uncovered
		assertTrue(delete.isShown());
		// The button's right edge in the row, its parent's left plus its own right, must not pass
		// the front's left edge, so no part of it is covered.
		assertTrue(((View) delete.getParent()).getLeft() + delete.getRight() <= front.getX());

		delete.performClick();
		until(() -> !texts(list).contains("Broken lamp"));
		// Deleting removes both the server copy and the local DB row.
		assertNull(adminCopy(id));
		DBAdapter db = new DBAdapter(app).open();
		assertNull(db.getUserMessage(id));
		db.close();
	}

	@Test
	public void aMessageWhoseBodyCouldNotBeFetchedSharesItsText() throws Exception {
		// withdrawn is true, so the message is gone from the server before the push reaches the
		// runner.
		UserMessagesActivity messages = anaWrites(null, true);
		row((ListView) messages.findViewById(R.id.lv_userMessages), "Broken lamp").findViewById(R.id.rl_messages_middle).performClick();
		UserMessageDetailsActivity details = next(messages, UserMessageDetailsActivity.class);
		WebView body = (WebView) details.findViewById(R.id.tv_message_desc);
		// The body cannot be fetched, so the WebView loads the error page asset.
		until(() -> "file:///android_asset/myerrorpage.html".equals(shadowOf(body).getLastLoadedUrl()));
		// With no body, the share carries the text the push brought
		details.findViewById(R.id.btn_share).performClick();
		// The started intent is a chooser, and the actual share intent is inside it under
		// EXTRA_INTENT.
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("The lamp in my street is broken", share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void usersAddedWhileFilteredStayWhenTheFilterIsCleared() {
		UsersListAdapter adapter = new UsersListAdapter(Robolectric.buildActivity(Activity.class).create().get(),
				new ArrayList<>(List.of(user("Ana"), user("Luis"))), null);
		adapter.getFilter().filter("ana");
		// Filtering runs later, so the test waits for the single match.
		until(() -> adapter.getCount() == 1);
		adapter.addElements(new ArrayList<>(List.of(user("Eva"))));
		adapter.getFilter().filter("");
		// While filtered, the count is Ana plus the added Eva, 2. The wait ends once the cleared
		// filter applies, and that must give all three.
		until(() -> adapter.getCount() != 2);
		assertEquals(3, adapter.getCount());
	}

	@Test
	public void aListAskedForAfterAFailedLoadMoreReplacesTheOldOne() throws Exception {
		// 18 more users make the Town Hall's first page full (20), so it ends in a "more" footer
		for (int i = 10; i < 28; i++) {
			String mobile = "6120000" + i;
			// Each new user's subscription is posted with that account's hashcode.
			post("user/suscribe", "prefix", "34", "mobile", mobile, "code", account("34", mobile).getString("hashcode"), "notifier", "1");
		}
		signInAll();
		UsersList screen = open(6, UsersList.class);
		ListView list = (ListView) screen.findViewById(R.id.list_view_users);
		// A full first page ends in one footer row.
		until(() -> list.getFooterViewsCount() == 1);
		// The runner validates again on another device, so the load-more is refused; then it signs in here again
		call(l -> UserRequests.resendCode("34", "600000001", l));
		// sendCode returns a new hash for the runner, which makes the hash this device holds
		// stale.
		String hash = call(l -> UserRequests.sendCode("34", "600000001", server.lastCode("34", "600000001"), l));
		// The last position is the footer, and clicking it asks for the next page, which is
		// refused.
		list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
		until(() -> message().equals(screen.getString(R.string.unauthorized_user)));
		// Logging in with the new hash makes the next search succeed.
		logIn("34", "600000001", hash);
		((EditText) screen.findViewById(R.id.edittext_search_user)).setText("ruiz");
		screen.findViewById(R.id.button_search_user).performClick();
		until(() -> list.getFooterViewsCount() == 0);
		// The search replaces the old rows and drops the footer.
		assertEquals(2, list.getCount()); // the search box and Ana
	}

	@Test
	public void searchFilterAndAStaleSession() {
		UsersList screen = usersList();
		ListView list = (ListView) screen.findViewById(R.id.list_view_users);
		((EditText) screen.findViewById(R.id.edittext_search_user)).setText("luis");
		screen.findViewById(R.id.button_search_user).performClick();
		until(() -> !texts(list).contains("Ana Ruiz"));
		assertTrue(texts(list).contains("Luis Gil"));

		// The runner validates again on another device: the session hash this one holds is refused
		signInElsewhere("34", "600000001");
		((EditText) screen.findViewById(R.id.edittext_search_user)).setText("ana");
		screen.findViewById(R.id.button_search_user).performClick();
		until(() -> message().equals(screen.getString(R.string.unauthorized_user)));
		// The refused search leaves the earlier results in place.
		assertTrue(texts(list).contains("Luis Gil"));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Ana writes "Broken lamp" to the Town Hall, with the file if one is given; when withdrawn, the
	 * Town Hall deletes it on the server before GCM hands the push to the runner's device; the
	 * runner opens the messages exchanged with her.
	 */
	private UserMessagesActivity anaWrites(File file, boolean withdrawn) throws Exception {
		signInAll();
		use(ana);
		String sent = call(l -> MessagesRequests.sendMessage("Broken lamp", "The lamp in my street is broken", "1", file, l));
		use(runner);
		if (withdrawn) {
			// The sent message's id is read from the "response" object of the server's JSON reply.
			ArrayList<String> id = new ArrayList<>(List.of(new JSONObject(sent).getJSONObject("response").getString("id")));
			call(l -> MessagesRequests.adminDelete(id, l));
		}
		// The push is delivered only after any withdrawal, so a withdrawn message arrives with no
		// body on the server.
		deliverPushes("device-of-runner");

		UserMessagesGrouped grouped = open(7, UserMessagesGrouped.class);
		ListView groups = (ListView) grouped.findViewById(R.id.lv_schedule_mainView);
		until(() -> texts(groups).contains("Ana Ruiz"));
		// The group row is clicked at position 1.
		groups.performItemClick(row(groups, "Ana Ruiz"), 1, 1);
		UserMessagesActivity messages = next(grouped, UserMessagesActivity.class);
		until(() -> texts(messages.findViewById(R.id.lv_userMessages)).contains("Broken lamp"));
		return messages;
	}

	/** A gallery whose pictures have no file path (a null _data column), as online galleries list theirs. */
	public static class Gallery extends ContentProvider {
		public boolean onCreate() {
			return true;
		}

		/**
		 * Answers every query with one row whose single value is null, under the projection's
		 * column names.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { null });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The Town Hall's users opened from the menu. */
	private UsersList usersList() {
		// Signs everyone in again, so each test starts the same way.
		signInAll();
		UsersList screen = open(6, UsersList.class);
		until(() -> texts(screen.findViewById(R.id.list_view_users)).contains("Ana Ruiz"));
		return screen;
	}

	/**
	 * Ana (mail validated through the mail's link, device registered for pushes) and Luis subscribed to the Town Hall, Eva to
	 * another notifier, then the Town Hall's runner signed in, its device registered for pushes.
	 */
	private void signInAll() {
		ana = session("611000001", "ana@example.org", "Ana", "Ruiz", "1");
		// Ana's mail is validated by posting the last mail code the server sent her.
		post("auth/validate/mail", "prefix", "34", "mobile", "611000001", "code", server.lastMailCode("34", "611000001"));
		call(l -> UserRequests.registerNotifications("device-of-ana", l));
		luis = session("611000002", "", "Luis", "Gil", "1");
		session("611000003", "", "Eva", "Sanz", "2");
		// The runner signs in last, so SessionInfo holds its session when signInAll returns.
		runner = session("600000001", "", null, null, null);
		// Registers the runner's device while its session is current.
		call(l -> UserRequests.registerNotifications("device-of-runner", l));
	}

	/** Signs +34 mobile up with the app's calls, stores the session as LoginActivity does and subscribes it to the notifier. */
	private Object[] session(String mobile, String mail, String name, String surname, String notifier) {
		// signIn returns the hash, which is paired with the user SessionInfo holds right after it.
		Object[] session = { signIn("34", mobile, mail, name, surname), SessionInfo.getUser() };
		// A null notifier skips the subscription, as it does for the runner.
		if (notifier != null)
			call(l -> NotifiersRequests.subscription(true, SessionInfo.getUserID(), notifier, l));
		return session;
	}

	private static void use(Object[] session) {
		logIn("34", ((User) session[1]).getMobile(), (String) session[0]);
	}

	/** Starts at the main screen and picks the sliding menu's item. */
	private static <T extends Activity> T open(int item, Class<T> type) {
		MessagesGrouped main = Robolectric.buildActivity(MessagesGrouped.class).setup().get();
		// The item index is passed as both the position and the id.
		slidingMenu(main).performItemClick(null, item, item);
		return next(main, type);
	}

	private static SendUserMessage compose(UsersList screen, String user) {
		ListView list = (ListView) screen.findViewById(R.id.list_view_users);
		View row = row(list, user);
		// The position passed is the row's index among the list's children.
		list.performItemClick(row, list.indexOfChild(row), 0);
		return next(screen, SendUserMessage.class);
	}

	/** Opens the attachment choice and picks the gallery or the file chooser. */
	private static void attach(SendUserMessage send, int choice) {
		send.findViewById(R.id.btn_attachment).performClick();
		// Waits for the attachment-choice dialog before clicking inside it.
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(choice).performClick();
	}

	private static User user(String name) {
		User user = new User();
		user.setName(name);
		user.setSurname("");
		// Every test user gets the same mobile and an empty surname, so only the name tells them
		// apart.
		user.setMobile("611000000");
		return user;
	}

	private static void send(SendUserMessage send, String subject, String body) {
		((EditText) send.findViewById(R.id.et_subject)).setText(subject);
		((EditText) send.findViewById(R.id.et_message)).setText(body);
		send.findViewById(R.id.btn_send).performClick();
		until(send::isFinishing);
		// The screen must finish with RESULT_OK, not just close.
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
	}

	/** The id of the message with the subject stored on the notifier's side for the user. */
	private String stored(Object[] user, String subject) {
		String[] id = new String[1];
		until(() -> {
			DBAdapter db = new DBAdapter(app).open();
			// Reads at most 20 short messages for the user and keeps the last one whose subject
			// matches.
			for (Message m : db.getUserMessagesShort(((User) user[1]).getId(), null, null, 20, null))
				if (subject.equals(m.getSubject()))
					id[0] = m.getId();
			db.close();
			return id[0] != null;
		});
		return id[0];
	}

	/** The message as the notifier has it (message/list/admin); null when none. */
	private static Message adminCopy(String id) {
		return call(l -> MessagesRequests.getUserMessage(id, l));
	}

	/** The first plain ListView (the sliding menu's, a chooser's or a popup's). */
	private static ListView list(View v) {
		// SwipeListView is skipped even though it is a ListView. The search is depth-first,
		// returns the first match, and gives null when there is none.
		if (v instanceof ListView && !(v instanceof com.privenex.snotify.swipe.SwipeListView))
			return (ListView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				ListView l = list(((ViewGroup) v).getChildAt(i));
				if (l != null)
					return l;
			}
		return null;
	}
}
