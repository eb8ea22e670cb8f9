/*
 * Exercises push delivery end to end against the server fixture. Each test signs users in, then
 * openApp launches the splash screen and hands the app's GCM service the registration intent the
 * app started. sendAs posts a message to the server and delivers the pushes addressed to this
 * device's registration id. stored waits for the message to reach the database with its body, then
 * idles the main looper so that queued notifications and list updates are visible to the asserts.
 * The tests share the application, the server and static SessionInfo and ServerURLs state, so the
 * order sign-in, openApp, send matters.
 */
package com.privenex.snotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.login.AutoLoginActivity;
import com.privenex.snotify.messages.MessagesGrouped;
import com.privenex.snotify.messages.ShowMessageWithFragment2;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Push: the GCM registration reaching the server, and what the server pushes handed to the app's
 * GCM service as GCM hands it on, the way it is stored, notified and shown.
 */
public class GCMIntentServiceTest extends AppTestBase {

	/**
	 * PREFIX is the country prefix every sign-in and server lookup here uses, and USER is the
	 * phone that receives the pushes.
	 */
	private static final String PREFIX = "34";
	private static final String USER = "611111111";
	// The phone of the user who runs notifier 1, Town Hall (stubs/stubserver/catalogue.json)
	private static final String TOWN_HALL = "600000001";

	@Test
	public void registrationReachesTheServerOnceTheNetworkIsBack() {
		signIn(PREFIX, USER);
		// The real active network is kept so it can be put back once the offline phase is over.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		String url = ServerURLs.SERVER_PRO;
		// There is no active network and the URL points at an unreachable local port, so the
		// registration request fails whether or not the app checks connectivity first.
		shadowOf(cm).setActiveNetworkInfo(null);
		ServerURLs.SERVER_PRO = "http://127.0.0.1:1/api/";

		// The registration fails while offline, so RetryManager waits for the network
		openApp();
		// A registered CONNECTIVITY_ACTION receiver is taken as the sign that the failed
		// registration is waiting to be retried.
		until(() -> shadowOf(app).getRegisteredReceivers().stream()
				.anyMatch(r -> r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)));
		assertNull(server.registrationId(PREFIX, USER));
		// A broadcast while still offline leaves it waiting
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Running the main looper makes the receiver handle the still-offline broadcast before the
		// network and URL are restored.
		shadowOf(Looper.getMainLooper()).idle();

		// The URL must be restored before the broadcast below, because that broadcast triggers the
		// retry, which has to reach the real server.
		ServerURLs.SERVER_PRO = url;
		shadowOf(cm).setActiveNetworkInfo(network);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		until(() -> server.registrationId(PREFIX, USER) != null);
		// The id the server holds must be the same one GCMRegistrar stored on the device.
		assertEquals(GCMRegistrar.getRegistrationId(app), server.registrationId(PREFIX, USER));
	}

	@Test
	public void pushedMessageIsStoredNotifiedAndMarkedReceived() throws Exception {
		// Town Hall signs in first only to get its session hash for sending. The second sign-in
		// leaves USER as the current session, so SessionInfo.getUserID() below is the recipient.
		String townHall = signIn(PREFIX, TOWN_HALL);
		signIn(PREFIX, USER);
		openApp();
		String id = send(townHall, SessionInfo.getUserID(), "Water cut", "No water on Monday morning.");

		assertTrue(stored(id));
		DBAdapter db = new DBAdapter(app).open();
		assertEquals("No water on Monday morning.", db.getMessage(id).getMessage());
		db.close();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Pushed messages are posted under notification id 1. The title comes from the notifier's
		// name and the text from the subject.
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("Town Hall", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Water cut", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// A nonzero received date on the server shows the app acknowledged the message; it is
		// polled because the acknowledgement arrives asynchronously.
		until(() -> onServer(id) != null && onServer(id).getReceivedDate() != 0);
	}

	@Test
	public void theNotificationOpensTheMessageAndBackLeadsToTheMainScreen() throws Exception {
		String townHall = signIn(PREFIX, TOWN_HALL);
		signIn(PREFIX, USER);
		openApp();
		assertTrue(stored(send(townHall, SessionInfo.getUserID(), "Water cut", "No water on Monday morning.")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Sending the notification's PendingIntent acts as a tap; the activity it starts is then
		// read back from the shadow.
		shadowOf(nm).getNotification(1).contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(ShowMessageWithFragment2.class.getName(), tapped.getComponent().getClassName());

		// The message screen is built from the intent the tap started, so it gets the same extras.
		ShowMessageWithFragment2 screen = Robolectric.buildActivity(ShowMessageWithFragment2.class, parcelled(tapped)).setup().get();
		// Back must start MessagesGrouped, not just finish the screen.
		screen.onBackPressed();
		started(screen, MessagesGrouped.class);
	}

	@Test
	public void openMessagesScreenShowsThePushAtOnce() throws Exception {
		String townHall = signIn(PREFIX, TOWN_HALL);
		signIn(PREFIX, USER);
		// The main screen is captured before any push, so its list starts with no groups.
		MessagesGrouped screen = next(openApp(), MessagesGrouped.class);
		ListView list = (ListView) screen.findViewById(R.id.lv_messages);
		// Rows are counted without header and footer views; 0 means no group is shown yet.
		assertEquals(0, list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		send(townHall, SessionInfo.getUserID(), "Water cut", "No water on Monday morning.");
		// The list reaches one group without being reopened.
		until(() -> list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1);
		Group group = (Group) list.getItemAtPosition(list.getHeaderViewsCount());
		assertEquals("Town Hall", group.getNotifierName());
		// The group's unread count is 1, for the single push.
		assertEquals(1, group.getMessages_unread());
	}

	@Test
	public void withNotificationsOffPushesAreStoredAndCountedButNotNotified() throws Exception {
		String townHall = signIn(PREFIX, TOWN_HALL);
		signIn(PREFIX, USER);
		openApp();
		// Counts left by the tests before cleared, as opening the messages screen does
		Notifications.resetArray();
		// As the quiet interval's alarm does (OneShotAlarm)
		SessionInfo.disableNotifications();
		assertTrue(stored(send(townHall, SessionInfo.getUserID(), "Water cut", "No water on Monday morning.")));
		assertTrue(stored(send(townHall, SessionInfo.getUserID(), "Market day", "Stalls open until 14:00.")));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// No notification is posted while notifications are disabled.
		assertEquals(0, shadowOf(nm).size());

		// Once they are on again, the next notification counts the pushes that came meanwhile
		SessionInfo.enableNotifications();
		assertTrue(stored(send(townHall, SessionInfo.getUserID(), "Book fair", "This weekend in the old town.")));
		// The two pushes received while notifications were off, plus the one after, give a count
		// of 3 (2 + 1).
		assertEquals(3, shadowOf(nm).getNotification(1).number);
		assertEquals(3, Notifications.notificationsCount);
	}

	@Test
	public void pushForTheUserWhoLeftTheDeviceIsDropped() throws Exception {
		String townHall = signIn(PREFIX, TOWN_HALL);
		signIn(PREFIX, USER);
		openApp();
		// The first user's id is kept before another user takes over the session.
		String left = SessionInfo.getUserID();
		// Another user logs in on this device: the server still pushes the first one's messages here
		signIn(PREFIX, "622222222");
		openApp();
		// Once the second user's registration is on the server, this device is linked to that
		// user.
		until(() -> server.registrationId(PREFIX, "622222222") != null);

		// Both pushes are delivered to this device, but only the one addressed to the current user
		// may be stored.
		String dropped = send(townHall, left, "Water cut", "No water on Monday morning.");
		String kept = send(townHall, SessionInfo.getUserID(), "Market day", "Stalls open until 14:00.");
		assertTrue(stored(kept));
		DBAdapter db = new DBAdapter(app).open();
		assertNull(db.getMessage(dropped));
		db.close();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted, and it is for the kept message.
		assertEquals(1, shadowOf(nm).size());
		assertEquals("Market day", String.valueOf(shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
	}

	@Test
	public void messageToTheNotifierTheUserRunsIsStoredAndNotified() throws Exception {
		// The roles are swapped here: USER's hash is kept so it can send as a user, while
		// TOWN_HALL's session stays current, so the message goes to the notifier that session
		// runs.
		String user = signIn(PREFIX, USER);
		signIn(PREFIX, TOWN_HALL);
		openApp();
		String id = sendAs(USER, user, ServerURLs.MESSAGE_SEND, "notifier", SessionInfo.getNotifierId(), "Opening hours", "Open on Sunday?");

		DBAdapter db = new DBAdapter(app).open();
		// User messages are stored in their own table, so this polls getUserMessage rather than
		// getMessage.
		until(() -> db.getUserMessage(id) != null && db.getUserMessage(id).isBodyRead());
		assertEquals("Open on Sunday?", db.getUserMessage(id).getMessage());
		db.close();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		until(() -> shadowOf(nm).size() == 1);
		// For a message from a user, the notification title is the sender's phone.
		assertEquals(USER, String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
	}

	/**
	 * Opens the app from its launcher, which registers with GCM, and hands the registration GCM
	 * starts the app's service with to that service; waits for it to reach the server.
	 */
	private AutoLoginActivity openApp() {
		// The service is driven only when no registration id is stored yet. On later calls in the
		// same test, the splash screen alone is left to send the stored id.
		boolean registered = !GCMRegistrar.getRegistrationId(app).isEmpty();
		AutoLoginActivity splash = Robolectric.buildActivity(AutoLoginActivity.class).setup().get();
		// A one-element array lets the lambda hand out the started service intent.
		Intent[] started = new Intent[1];
		if (!registered) {
			until(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
			deliver(started[0]);
			// While offline the registration never reaches the server, so the wait is skipped and
			// the retry path takes over.
			if (RetryManager.isConnected(app))
				until(() -> server.registrationId(PREFIX, SessionInfo.getMobile()) != null);
		}
		return splash;
	}

	/** Town Hall sends the user a message. Returns its id. */
	private String send(String townHallHash, String userId, String subject, String body) throws JSONException {
		// Town Hall sends through the admin endpoint, and the recipient is given in the "user"
		// field.
		return sendAs(TOWN_HALL, townHallHash, ServerURLs.ADMIN_MESSAGE_SEND, "user", userId, subject, body);
	}

	/**
	 * Sends a message as the user with that phone and session hash, and hands what the server
	 * pushes to this device to the app's GCM service. Returns its id.
	 */
	private String sendAs(String mobile, String hash, String path, String to, String toId, String subject, String body) throws JSONException {
		// The arguments are alternating name and value pairs; "code" carries the sender's session
		// hash.
		String answer = post(path, "mobile", mobile, "prefix", PREFIX, "code", hash, to, toId, "subject", subject, "message", body);
		// Pushes are delivered for the device's current registration id, so only what the server
		// addressed to this device arrives.
		deliverPushes(GCMRegistrar.getRegistrationId(app));
		// The message id is read from response.id in the server's JSON answer.
		return new JSONObject(answer).getJSONObject("response").getString("id");
	}

	/**
	 * Waits until the message is stored with the body fetched from the server; by then the push's
	 * other tasks, queued before, have run, and the main looper is run once more for their results.
	 */
	private boolean stored(String id) {
		DBAdapter db = new DBAdapter(app).open();
		// waitFor reports whether the condition was met, so stored returns false rather than
		// failing and leaves the assert to the caller.
		boolean stored = waitFor(() -> db.getMessage(id) != null && db.getMessage(id).isBodyRead());
		db.close();
		// The looper is idled after the wait so the notification and UI work queued by the push
		// are done before the caller checks them.
		shadowOf(Looper.getMainLooper()).idle();
		return stored;
	}
}
