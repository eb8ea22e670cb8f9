/*
 * Inserts messages straight into a DBAdapter opened on the Robolectric application and checks the
 * queries the lists rest on. These cover groups per notifier or per user ordered by latest date,
 * unread counts, text filters, and paging or stepping from a (date, id) cursor. Each test opens
 * and closes its own adapter.
 */
package com.privenex.snotify.db;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.customObjects.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The rules the message lists rest on: grouping by notifier, unread counts, search and paging,
 * stored through the SQLCipher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

	/**
	 * Builds an incoming message; the notifier, date and unread flag are the fields the grouping,
	 * ordering and counts read.
	 */
	private static Message message(String id, String notifier, String name, String subject, long date, boolean unread) {
		Message m = new Message();
		m.setId(id);
		m.setNotifierId(notifier);
		m.setName(name);
		m.setSubject(subject);
		m.setDate(date);
		m.setUnread(unread);
		m.setType(Message.MessageType.INCOMING);
		return m;
	}

	@Test
	public void groupsCountsAndSearch() {
		Application app = RuntimeEnvironment.getApplication();
		DBAdapter db = new DBAdapter(app).open();
		db.insertMessage(message("1", "n1", "Town hall", "Water cut", 100, true));
		db.insertMessage(message("2", "n1", "Town hall", "Market day", 300, false));
		db.insertMessage(message("3", "n2", "Library", "New books", 200, true));

		// The arguments mean no cursor, at most 10 rows and no filter.
		ArrayList<Group> groups = db.getGroups(null, null, 10, null);
		assertEquals(2, groups.size());
		// Newest first: n1's latest message (300) is newer than n2's (200).
		assertEquals("n1", groups.get(0).getNotifierId());
		// n1 holds one unread message (1) and one read message (2), so its unread count is 1.
		assertEquals(1, groups.get(0).getMessages_unread());

		// The filter "Libr" matches the notifier name Library, so only n2's group is returned.
		assertEquals("n2", db.getGroups(null, null, 10, "Libr").get(0).getNotifierId());
		// Within n1, only message 2's subject contains "Market".
		assertEquals(1, db.countMessagesShort("n1", "Market"));
		// The newest message comes first: message 2 at date 300, ahead of message 1 at date 100.
		assertEquals("2", db.getMessagesShort("n1", null, null, 10, null).get(0).getId());
		db.close();
	}

	// Ids are text, so the older message's "9" sorts above the newer one's "10": the next page and
	// the next and previous message go by date first, and by id only within the same date.
	@Test
	public void messagesAndFavoritesPageAndStepByDateThenId() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		for (Message m : new Message[] { message("10", "n1", "Town hall", "Market day", 300, false), message("9", "n1", "Town hall", "Water cut", 200, false) }) {
			m.setFavorite(true);
			db.insertMessage(m);
		}
		// From the cursor (300, "10"), the next page starts at "9", dated 200, even though "9"
		// sorts above "10" as text.
		assertEquals("9", db.getMessagesShort("n1", "300", "10", 10, null).get(0).getId());
		assertEquals("9", db.getNextMessage("n1", "300", "10", null).getId());
		// Stepping back from (200, "9") gives (300, "10").
		assertEquals("10", db.getPrevMessage("n1", "200", "9", null).getId());
		// Favourites follow the same date-then-id rule, across all notifiers.
		assertEquals("9", db.getShortFavorites("300", "10", 10, null).get(0).getId());
		assertEquals("9", db.getNextMessageFavorite("300", "10", null).getId());
		assertEquals("10", db.getPrevMessageFavorite("200", "9", null).getId());
		db.close();
	}

	@Test
	public void userMessagesPageAndStepByDateThenId() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		for (Message m : new Message[] { message("10", null, "Ann", "Opening hours", 300, false), message("9", null, "Ann", "Parking", 200, false) }) {
			m.setUserId("u1");
			db.insertUserMessage(m);
		}
		// User messages are keyed by user id "u1" and page the same way as notifier messages.
		assertEquals("9", db.getUserMessagesShort("u1", "300", "10", 10, null).get(0).getId());
		assertEquals("9", db.getNextUserMessage("u1", "300", "10", null).getId());
		assertEquals("10", db.getPrevUserMessage("u1", "200", "9", null).getId());
		db.close();
	}

	// The groups of notifier and of user "10" (latest 300) and "9" (latest 200): the page after "10"
	@Test
	public void groupsPageByLatestDateThenId() {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		db.insertMessage(message("1", "10", "Town hall", "Market day", 300, false));
		db.insertMessage(message("2", "9", "Library", "New books", 200, false));
		Message ann = message("3", null, "Ann", "Opening hours", 300, false), bob = message("4", null, "Bob", "Parking", 200, false);
		ann.setUserId("10");
		bob.setUserId("9");
		db.insertUserMessage(ann);
		db.insertUserMessage(bob);
		// Notifier "10" has its latest message at 300 and notifier "9" at 200, so the page after
		// (300, "10") begins with "9".
		assertEquals("9", db.getGroups("300", "10", 10, null).get(0).getNotifierId());
		// User groups page by the same rule, keyed by userId.
		assertEquals("9", db.getUserGroups("300", "10", 10, null).get(0).getUserId());
		db.close();
	}
}
