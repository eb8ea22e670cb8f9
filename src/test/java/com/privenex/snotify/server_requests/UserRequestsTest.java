/*
 * Drives the UserRequests calls against the test server, as a signed-in user would, and checks
 * what they change: the user read back through a new login, the stored user bitmap, and the
 * server's mail codes. Each test signs in first, so SessionInfo holds the user's id and hash
 * before any call is made.
 */
package com.privenex.snotify.server_requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.privenex.snotify.AppTestBase;
import com.privenex.snotify.SessionInfo;
import com.privenex.snotify.Utils;
import com.privenex.snotify.customObjects.User;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** The user calls no screen makes, as a logged-in user's app would make them. */
public class UserRequestsTest extends AppTestBase {

	private static final String PREFIX = "34", MOBILE = "633000001";

	@Test
	public void updateChangesMailNameAndSurname() {
		signIn(PREFIX, MOBILE, null, "Ana", null);
		// update gets the id that SessionInfo holds after signIn, and the user it returns already
		// carries the new name.
		User updated = call(l -> UserRequests.update(SessionInfo.getUserID(), "eva@mail.example", "Eva", "Ruiz", l));
		assertEquals("Eva", updated.getName());
		// Setting a mail makes the server record a mail code for this mobile.
		assertNotNull(server.lastMailCode(PREFIX, MOBILE));
		// A second login with the session hash reads the user back from the server, so the checks
		// below prove the change was stored and not only echoed.
		User info = call(l -> UserRequests.login(PREFIX, SessionInfo.getHashCode(), MOBILE, l));
		assertEquals("eva@mail.example", info.getMail());
		assertEquals("Eva", info.getName());
		assertEquals("Ruiz", info.getSurname());
	}

	@Test
	public void uploadPhotoStoresTheUsersPhoto() throws Exception {
		signIn(PREFIX, MOBILE, null, "Ana", null);
		// The user has no photo before the upload, so the bitmap read afterwards can only come
		// from it.
		assertNull(Utils.getUserBitmap(SessionInfo.getUserID()));
		File photo = new File(app.getCacheDir(), "me.png");
		// A 7 by 5 image has unequal sides, so a swapped or resized photo fails the checks below.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", photo);
		call(l -> UserRequests.uploadPhoto(photo, l));
		Bitmap stored = Utils.getUserBitmap(SessionInfo.getUserID());
		assertEquals(7, stored.getWidth());
		assertEquals(5, stored.getHeight());
	}

	@Test
	public void resendEmailCodeSendsANewCode() {
		signIn(PREFIX, MOBILE, "ana@mail.example", "Ana", null);
		// Signing in with a mail already leaves a code, which is read before the resend so the two
		// can be compared.
		String first = server.lastMailCode(PREFIX, MOBILE);
		call(l -> UserRequests.resendEmailCode(l));
		assertNotNull(first);
		assertNotEquals(first, server.lastMailCode(PREFIX, MOBILE));
	}
}
