package com.privenex.snotify.server_requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.CustomError;
import com.privenex.snotify.CustomResponse;
import com.privenex.snotify.RequestListener;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The user calls no screen makes, as a logged-in user's app would make them. */
public class UserRequestsTest extends AppTestBase {

	private static final String PREFIX = "34", MOBILE = "633000001";

	@Test
	public void updateChangesMailNameAndSurname() {
		User me = signIn(null);
		User updated = (User) call(l -> UserRequests.update(me.getId(), "eva@mail.example", "Eva", "Ruiz", l));
		assertEquals("Eva", updated.getName());
		assertNotNull(server.lastMailCode(PREFIX, MOBILE));
		User info = (User) call(l -> UserRequests.login(PREFIX, SessionInfo.getHashCode(), MOBILE, l));
		assertEquals("eva@mail.example", info.getMail());
		assertEquals("Eva", info.getName());
		assertEquals("Ruiz", info.getSurname());
	}

	@Test
	public void uploadPhotoStoresTheUsersPhoto() throws Exception {
		User me = signIn(null);
		assertNull(Utils.getUserBitmap(me.getId()));
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
		call(l -> UserRequests.uploadPhoto(photo, l));
		Bitmap stored = Utils.getUserBitmap(me.getId());
		assertEquals(7, stored.getWidth());
		assertEquals(5, stored.getHeight());
	}

	@Test
	public void resendEmailCodeSendsANewCode() {
		signIn("ana@mail.example");
		String first = server.lastMailCode(PREFIX, MOBILE);
		call(l -> UserRequests.resendEmailCode(l));
		assertNotNull(first);
		assertNotEquals(first, server.lastMailCode(PREFIX, MOBILE));
	}

	/** Registers, validates the SMS code and keeps the session as LoginActivity does. */
	private User signIn(String mail) {
		call(l -> UserRequests.register(PREFIX, MOBILE, mail, "Ana", null, l));
		String hash = (String) call(l -> UserRequests.sendCode(PREFIX, MOBILE, server.lastCode(PREFIX, MOBILE), l));
		User user = (User) call(l -> UserRequests.login(PREFIX, hash, MOBILE, l));
		SessionInfo.setHashCode(hash);
		SessionInfo.setPrefix(PREFIX);
		SessionInfo.setUser(user);
		return user;
	}

	/** Makes the call and waits for its answer: the content, "" when it has none. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static Object call(java.util.function.Consumer<RequestListener> request) {
		Object[] got = new Object[1];
		request.accept(new RequestListener() {
			public void onComplete(CustomResponse r) { got[0] = r.getContent() == null ? "" : r.getContent(); }
			public void onError(CustomError e) { got[0] = new AssertionError("error " + e.getStatusCode()); }
		});
		waitFor(() -> got[0] != null);
		if (got[0] instanceof AssertionError) throw (AssertionError) got[0];
		return got[0];
	}
}
