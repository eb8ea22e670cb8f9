package com.privenex.snotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.User;
import com.privenex.snotify.db.DBAdapter;
import com.privenex.snotify.server_requests.MessagesRequests;
import com.privenex.snotify.server_requests.UserRequests;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stubserver.StubServer;

/**
 * Brings the stub server up for each test, points ServerURLs at it, and drives the screens as the
 * app joins them: the server answers on other threads, so the main looper is run until what the
 * test waits for has happened.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected StubServer server;
	protected final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startServer() {
		server = StubServer.start();
		ServerURLs.SERVER_PRO = server.baseUrl();
		// SessionInfo keeps the session in statics, which outlive a test: each starts with none
		SessionInfo.setUser(null);
		// The app's tasks open the database on several threads; it is made once here, as the first
		// screens of an installed app leave it, so that no two threads create its tables at once
		new DBAdapter(app).open().close();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Runs the main looper, its clock included, until the condition holds or 10 s have passed. */
	protected static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		return true;
	}

	/** Waits as waitFor does; the test fails when the condition never holds. */
	protected static void until(BooleanSupplier condition) {
		assertTrue("timed out", waitFor(condition));
	}

	/** Waits for the screen that {@code from} opens and starts it with its intent as the system hands it on. */
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, parcelled(started(from, type))).setup().get();
	}

	/** Waits for the intent of the screen that {@code from} opens, which must be of that type. */
	protected static Intent started(Activity from, Class<? extends Activity> type) {
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Picks the options menu's item and starts the screen of that type it opens (others opened before are passed over). */
	protected static <T extends Activity> T openMenuItem(Activity from, int item, Class<T> type) {
		shadowOf(from).clickMenuItem(item);
		Intent[] started = new Intent[1];
		until(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null
				&& started[0].getComponent().getClassName().equals(type.getName()));
		return Robolectric.buildActivity(type, parcelled(started[0])).setup().get();
	}

	/** An intent's extras as another screen gets them on a device: written to a Parcel and read back. */
	protected static Intent parcelled(Intent intent) {
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return copy;
	}

	/** Opens the sliding menu with the action bar's home button and returns its list. */
	protected static ListView slidingMenu(FragmentActivity screen) {
		shadowOf(screen).clickMenuItem(android.R.id.home);
		ListView menu = ((ListFragment) screen.getSupportFragmentManager().findFragmentByTag("slide_menu_list")).getListView();
		until(() -> menu.isShown() && menu.getChildCount() > 0);
		return menu;
	}

	/** A server on a loopback port that answers the path with the handler; ServerURLs is pointed at it. The caller stops it. */
	protected static HttpServer serve(String path, HttpHandler handler) throws IOException {
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext(path, handler);
		other.start();
		ServerURLs.SERVER_PRO = "http://127.0.0.1:" + other.getAddress().getPort() + "/api/";
		return other;
	}

	/** Makes the app's server call and waits for its answer: the content (null when it has none). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected static <T> T call(Consumer<RequestListener> request) {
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
		until(() -> result[1] != null);
		if (result[1] instanceof CustomError)
			throw new AssertionError("server refused: " + ((CustomError) result[1]).getStatusCode());
		return (T) result[0];
	}

	/** Signs the phone up with the app's own calls and the code the server texted, and logs in; returns the session hash. */
	protected String signIn(String prefix, String mobile) {
		return signIn(prefix, mobile, null, null, null);
	}

	protected String signIn(String prefix, String mobile, String mail, String name, String surname) {
		call(l -> UserRequests.register(prefix, mobile, mail, name, surname, l));
		String hash = call(l -> UserRequests.sendCode(prefix, mobile, server.lastCode(prefix, mobile), l));
		logIn(prefix, mobile, hash);
		return hash;
	}

	/** Logs in with the session hash and keeps the session as LoginActivity does. */
	protected static void logIn(String prefix, String mobile, String hash) {
		User user = call(l -> UserRequests.login(prefix, hash, mobile, l));
		SessionInfo.setHashCode(hash);
		SessionInfo.setPrefix(prefix);
		SessionInfo.setUser(user);
		SessionInfo.setDefaultSoundUri();
	}

	/** The phone validates again with a resent code, as on another device: the server drops the session kept here. */
	protected void signInElsewhere(String prefix, String mobile) {
		call(l -> UserRequests.resendCode(prefix, mobile, l));
		call(l -> UserRequests.sendCode(prefix, mobile, server.lastCode(prefix, mobile), l));
	}

	/** A phone signed up and validated on the server, as from another device: its user (id, hashcode). */
	protected JSONObject account(String prefix, String mobile) throws JSONException {
		post("auth/register", "prefix", prefix, "mobile", mobile);
		return new JSONObject(post("auth/validate", "prefix", prefix, "mobile", mobile, "code", server.lastCode(prefix, mobile))).getJSONObject("user");
	}

	/** Posts the pairs (name, value, ...) form-encoded to the stub server's path and returns its answer. */
	protected String post(String path, String... pairs) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < pairs.length; i += 2)
				body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The message as the server lists it to the session's user; null when it has none. */
	protected static Message onServer(String id) {
		return call(l -> MessagesRequests.getMessage(id, l));
	}

	/** Hands the pushes the server queued for the registration id to the app's GCM service, as GCM does. */
	protected void deliverPushes(String registrationId) {
		for (Map<String, String> extras : server.takePushes(registrationId)) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
			extras.forEach(push::putExtra);
			deliver(push);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Hands an intent to the app's GCM service, as GCM does. */
	protected static void deliver(Intent intent) {
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The message of the dialog on screen, "" when none is showing. */
	protected static String message() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : ((TextView) d.findViewById(R.id.textViewMessage)).getText().toString();
	}

	/** The row of the list that shows the text. */
	protected static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not in " + texts(list));
	}

	/** The texts shown in the view and the views within it. */
	protected static List<String> texts(View v) {
		List<String> out = new ArrayList<>();
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** A swipe to the right across the list's row. */
	protected static void swipeRight(ListView list, View row) {
		float y = row.getTop() + row.getHeight() / 2f;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 60, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 140, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 140, y, 0));
	}

	/** A horizontal fling across the view; leftwards (dir -1) asks for the next item. */
	protected static void fling(View v, int dir) {
		float x0 = dir < 0 ? 250 : 20, x1 = dir < 0 ? 20 : 250;
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, x1, 10, 0));
	}
}
