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
 * The rules the message lists rest on: grouping by notifier, unread counts and search, stored
 * through the SQLCipher stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {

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

		ArrayList<Group> groups = db.getGroups(null, null, 10, null);
		assertEquals(2, groups.size());
		// Newest first: n1's latest message (300) is newer than n2's (200).
		assertEquals("n1", groups.get(0).getNotifierId());
		assertEquals(1, groups.get(0).getMessages_unread());

		assertEquals("n2", db.getGroups(null, null, 10, "Libr").get(0).getNotifierId());
		assertEquals(1, db.countMessagesShort("n1", "Market"));
		assertEquals("2", db.getMessagesShort("n1", null, null, 10, null).get(0).getId());
		db.close();
	}
}
