package com.privenex.snotify.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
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

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A notifier's users and their messages (job 8): the runner of the catalogue's Town Hall (notifier
 * 1, phone 34 600000001) opens its users and the messages exchanged with them from the main
 * screen's sliding menu. Sessions are {hash, User}.
 */
public class UsersTest extends AppTestBase {

	private Object[] ana, luis, runner;

	@Test
	public void theNotifierSeesTheUsersSubscribedToIt() {
		List<String> rows = texts(usersList().findViewById(R.id.list_view_users));
		assertTrue(rows.toString(), rows.contains("Ana Ruiz") && rows.contains("Luis Gil"));
		assertFalse(rows.toString(), rows.contains("Eva Sanz"));
	}

	@Test
	public void aMessageReachesThatUserAndNoOther() {
		SendUserMessage send = compose(usersList(), "Ana Ruiz");
		// Ana has validated her mail and gets pushes: every channel is offered
		for (int box : new int[] { R.id.cb_push, R.id.cb_sms, R.id.cb_email })
			assertTrue(((CheckBox) send.findViewById(box)).isChecked());
		send(send, "Water cut", "No water on Monday");

		String id = stored(ana, "Water cut");
		use(ana);
		assertEquals("No water on Monday", onServer(id).getMessage());
		use(luis);
		assertNull(onServer(id));
	}

	@Test
	public void aMessageWithAFileCarriesIt() throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "notice.txt");
		Files.write(file.toPath(), "Road closed on Monday".getBytes(StandardCharsets.UTF_8));
		SendUserMessage send = compose(usersList(), "Ana Ruiz");
		send.findViewById(R.id.btn_attachment).performClick();
		until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_file).performClick();
		FileChooser chooser = next(send, FileChooser.class);
		ListView files = list(chooser.getWindow().getDecorView());
		for (int i = 0; i < files.getCount(); i++)
			if ("notice.txt".equals(files.getItemAtPosition(i)))
				files.performItemClick(null, i, i);
		shadowOf(send).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		until(() -> "notice.txt".equals(((TextView) send.findViewById(R.id.tv_doc_name)).getText().toString()));
		send(send, "Road works", "See the notice");

		String id = stored(ana, "Road works");
		use(ana);
		Message got = onServer(id);
		assertEquals("notice.txt", got.getDocName());
		assertEquals(file.length(), got.getDocSize());
	}

	@Test
	public void readingAndReplyingOnTheNotifiersSideReachTheServer() throws Exception {
		File file = new File(app.getCacheDir(), "lamp.txt");
		Files.write(file.toPath(), "Lamp 12".getBytes(StandardCharsets.UTF_8));
		UserMessagesActivity messages = anaWrites(file);
		ListView list = (ListView) messages.findViewById(R.id.lv_userMessages);
		String id = ((Message) list.getItemAtPosition(1)).getId();
		assertTrue(adminCopy(id).isUnread());
		row(list, "Broken lamp").findViewById(R.id.rl_messages_middle).performClick();
		UserMessageDetailsActivity details = next(messages, UserMessageDetailsActivity.class);
		until(() -> !adminCopy(id).isUnread());

		// The attachment opens from the server's copy
		until(() -> texts(details.getWindow().getDecorView()).contains("lamp.txt"));
		details.findViewById(R.id.btn_attachment).performClick();
		while (shadowOf(details).getNextStartedActivity() != null)
			;
		list(shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
		Intent[] view = new Intent[1];
		until(() -> (view[0] = shadowOf(details).getNextStartedActivity()) != null);
		assertEquals("Lamp 12", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath()), StandardCharsets.UTF_8));

		((EditText) details.findViewById(R.id.et_umd_body)).setText("We will fix it");
		details.findViewById(R.id.btn_umsg_send).performClick();
		until(details::isFinishing);
		String reply = stored(ana, "Fwd:Broken lamp");
		use(ana);
		assertEquals("We will fix it", onServer(reply).getMessage());
		use(runner);

		shadowOf(messages).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		until(() -> texts(list).contains("Fwd:Broken lamp"));
	}

	@Test
	public void aRowSwipedOpenShowsItsDeleteButtonWhichDeletesTheMessage() {
		ListView list = (ListView) anaWrites(null).findViewById(R.id.lv_userMessages);
		String id = ((Message) list.getItemAtPosition(1)).getId();
		View row = row(list, "Broken lamp"), front = row.findViewById(R.id.rl_front), delete = row.findViewById(R.id.btn_row_delete);
		swipeRight(list, row);
		until(() -> front.getTranslationX() == 150);
		// The button lies in the part of the back that the front uncovered
		assertTrue(delete.isShown());
		assertTrue(((View) delete.getParent()).getLeft() + delete.getRight() <= front.getX());

		delete.performClick();
		until(() -> !texts(list).contains("Broken lamp"));
		assertNull(adminCopy(id));
		DBAdapter db = new DBAdapter(app).open();
		assertNull(db.getUserMessage(id));
		db.close();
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
		assertTrue(texts(list).contains("Luis Gil"));
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * Ana writes "Broken lamp" to the Town Hall, with the file if one is given; GCM hands the push
	 * to the runner's device, and the runner opens the messages exchanged with her.
	 */
	private UserMessagesActivity anaWrites(File file) {
		signInAll();
		use(ana);
		call(l -> MessagesRequests.sendMessage("Broken lamp", "The lamp in my street is broken", "1", file, l));
		use(runner);
		deliverPushes("device-of-runner");

		UserMessagesGrouped grouped = open(7, UserMessagesGrouped.class);
		ListView groups = (ListView) grouped.findViewById(R.id.lv_schedule_mainView);
		until(() -> texts(groups).contains("Ana Ruiz"));
		groups.performItemClick(row(groups, "Ana Ruiz"), 1, 1);
		UserMessagesActivity messages = next(grouped, UserMessagesActivity.class);
		until(() -> texts(messages.findViewById(R.id.lv_userMessages)).contains("Broken lamp"));
		return messages;
	}

	/** The Town Hall's users opened from the menu. */
	private UsersList usersList() {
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
		post("auth/validate/mail", "prefix", "34", "mobile", "611000001", "code", server.lastMailCode("34", "611000001"));
		call(l -> UserRequests.registerNotifications("device-of-ana", l));
		luis = session("611000002", "", "Luis", "Gil", "1");
		session("611000003", "", "Eva", "Sanz", "2");
		runner = session("600000001", "", null, null, null);
		call(l -> UserRequests.registerNotifications("device-of-runner", l));
	}

	/** Signs +34 mobile up with the app's calls, stores the session as LoginActivity does and subscribes it to the notifier. */
	private Object[] session(String mobile, String mail, String name, String surname, String notifier) {
		Object[] session = { signIn("34", mobile, mail, name, surname), SessionInfo.getUser() };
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
		slidingMenu(main).performItemClick(null, item, item);
		return next(main, type);
	}

	private static SendUserMessage compose(UsersList screen, String user) {
		ListView list = (ListView) screen.findViewById(R.id.list_view_users);
		View row = row(list, user);
		list.performItemClick(row, list.indexOfChild(row), 0);
		return next(screen, SendUserMessage.class);
	}

	private static void send(SendUserMessage send, String subject, String body) {
		((EditText) send.findViewById(R.id.et_subject)).setText(subject);
		((EditText) send.findViewById(R.id.et_message)).setText(body);
		send.findViewById(R.id.btn_send).performClick();
		until(send::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
	}

	/** The id of the message with the subject stored on the notifier's side for the user. */
	private String stored(Object[] user, String subject) {
		String[] id = new String[1];
		until(() -> {
			DBAdapter db = new DBAdapter(app).open();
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
