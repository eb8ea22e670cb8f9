/*
 * Stores and reads the app's messages in an encrypted SQLCipher database with three tables:
 * messages tied to a notifier, usermessages tied to a user, and proximity messages that carry a
 * distance and coordinates. DBAdapter holds one SQLiteDatabase handle, which open() gets from the
 * nested DatabaseHelper; the helper builds the schema the first time. Every other public method
 * works through that handle, so open() must come first and close() last. Writes copy a message
 * object into ContentValues and call replace, so a row with the same _id is overwritten as a
 * whole. Lists are read in pages ordered by date and then _id, newest first; the caller passes
 * back the date and _id of the last row it showed, and the next and previous lookups use the same
 * key to move one row at a time.
 */
package com.privenex.snotify.db;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import com.privenex.snotify.Logger;
import com.privenex.snotify.customObjects.GeoInformation;
import com.privenex.snotify.customObjects.Group;
import com.privenex.snotify.customObjects.Message;
import com.privenex.snotify.customObjects.ProximityMessage;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * A DBAdapter will manage all requests that need to go into and out of the
 * database. It is also responsible to create the database and its structure
 * the first time.
 */

public class DBAdapter {
	
	/**
	 * Created once in the constructor and owns the connection; asking it for a database runs
	 * onCreate or onUpgrade when the file needs them.
	 */
	private DatabaseHelper DBHelper;
    /**
     * Null until open() runs. Every query and write method uses it, so calling one before open()
     * throws a NullPointerException. close() does not set it back to null.
     */
    private SQLiteDatabase db;
    private final Context context;


    /**
     * Only builds the helper; no database file is opened or created until open() is called.
     */
    public DBAdapter(Context ctx)
    {
        this.context = ctx;
        DBHelper = new DatabaseHelper(context);
    }

    public DBAdapter open() throws SQLException
    {
        // getWritableDatabase opens the file with this passphrase. On a new file it runs
        // DatabaseHelper.onCreate, and when the stored version is below 14 it runs onUpgrade, so
        // any failure to open or build the schema shows up here and not at a later query.
        db = DBHelper.getWritableDatabase("DB_PASSWORD_PLACEHOLDER");
        // Returns this so that construction and opening can be chained, as in new
        // DBAdapter(ctx).open().
        return this;
    }

    public void close()
    {
        // Closes the connection through the helper; a later open() asks the helper for a fresh
        // handle.
        DBHelper.close();
    }

	/**
	 * Writes every column of the messages table from m, including notifier but not user. Booleans
	 * such as favorite, unread and bodyread are stored as flags, and the read helpers treat a flag
	 * as true only when it equals 1. Returns the new row id, or -1 when replace fails.
	 */
	public long insertMessage(Message m) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", m.getId());
		initialValues.put("subject", m.getSubject());
		initialValues.put("message", m.getMessage());
		initialValues.put("description", m.getDescription());
		initialValues.put("sender", m.getSender());
		initialValues.put("receiver", m.getReceiver());
		initialValues.put("notifier", m.getNotifierId());
		initialValues.put("favorite", m.isFavorite());
        initialValues.put("hasdocument", m.isHasDocument());
        initialValues.put("documenttype", m.getDocumentType());
        initialValues.put("docname", m.getDocName());
        initialValues.put("docsize", m.getDocSize());
		initialValues.put("unread", m.isUnread());
		// incoming is true only for MessageType.INCOMING, and any other type reads back as
		// OUTGOING. getType() must not be null, or this line throws.
		initialValues.put("incoming", m.getType().equals(Message.MessageType.INCOMING));
		initialValues.put("name", m.getName());
		initialValues.put("date", m.getDate());
		initialValues.put("dateread", m.getReadDate());
        initialValues.put("datereceived", m.getReceivedDate());
		initialValues.put("bodyread", m.isBodyRead());

		// replace is SQLite's INSERT OR REPLACE: an existing row with this _id is deleted and the
		// new row inserted, so every column comes from m and none is kept from the old row.
		return db.replace("messages", null, initialValues);
	}

	/**
	 * Writes one row into proximity, which has no sender, receiver, description or document
	 * columns but does have expiration date, distance and coordinates.
	 */
	public long insertProxMessage(ProximityMessage m) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", m.getId());
		initialValues.put("message", m.getMessage());
		initialValues.put("subject", m.getSubject());
		initialValues.put("notifier", m.getNotifierId());
		initialValues.put("favorite", m.isFavorite());
		initialValues.put("unread", m.isUnread());
		initialValues.put("name", m.getName());
		initialValues.put("date", m.getDate());
		initialValues.put("dateexpiration", m.getExpirationDate());
		initialValues.put("bodyread", m.isBodyRead());
		initialValues.put("distance", m.getDistance());

		// Without geo information the row stores 0 for both lng and lat. Reading it back builds a
		// GeoInformation at 0, 0 rather than null, so a missing location and a real 0, 0 look the
		// same.
		if (m.getGeo() != null) {
			initialValues.put("lng", m.getGeo().getLng());
			initialValues.put("lat", m.getGeo().getLat());
		} else {
			initialValues.put("lng", 0);
			initialValues.put("lat", 0);
		}

		// Overwrites any proximity row with the same _id; returns the row id, or -1 on failure.
		return db.replace("proximity", null, initialValues);
	}

	/**
	 * Replaces the whole stored row with the values of m, exactly as insertMessage does. m must
	 * therefore carry every field, not only the changed ones, and if no row with this _id existed
	 * one is created. Returns the row id, or -1.
	 */
	public long updateMessage(Message m) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("_id", m.getId());
		initialValues.put("subject", m.getSubject());
		initialValues.put("message", m.getMessage());
		initialValues.put("description", m.getDescription());
		initialValues.put("sender", m.getSender());
		initialValues.put("receiver", m.getReceiver());
		initialValues.put("notifier", m.getNotifierId());
		initialValues.put("favorite", m.isFavorite());
        initialValues.put("hasdocument", m.isHasDocument());
        initialValues.put("documenttype", m.getDocumentType());
        initialValues.put("docname", m.getDocName());
        initialValues.put("docsize", m.getDocSize());
		initialValues.put("unread", m.isUnread());
		initialValues.put("incoming", m.getType().equals(Message.MessageType.INCOMING));
		initialValues.put("name", m.getName());
		initialValues.put("date", m.getDate());
		initialValues.put("dateread", m.getReadDate());
        initialValues.put("datereceived", m.getReceivedDate());
		initialValues.put("bodyread", m.isBodyRead());


		return db.replace("messages", null, initialValues);
	}

    /**
     * Same mapping as insertMessage, but into usermessages, with the user column taken from
     * getUserId() instead of notifier.
     */
    public long insertUserMessage(Message m) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("_id", m.getId());
        initialValues.put("subject", m.getSubject());
        initialValues.put("message", m.getMessage());
        initialValues.put("description", m.getDescription());
        initialValues.put("sender", m.getSender());
        initialValues.put("receiver", m.getReceiver());
        initialValues.put("user", m.getUserId());
        initialValues.put("favorite", m.isFavorite());
        initialValues.put("hasdocument", m.isHasDocument());
        initialValues.put("documenttype", m.getDocumentType());
        initialValues.put("docname", m.getDocName());
        initialValues.put("docsize", m.getDocSize());
        initialValues.put("unread", m.isUnread());
        initialValues.put("incoming", m.getType().equals(Message.MessageType.INCOMING));
        initialValues.put("name", m.getName());
        initialValues.put("date", m.getDate());
        initialValues.put("dateread", m.getReadDate());
        initialValues.put("datereceived", m.getReceivedDate());
        initialValues.put("bodyread", m.isBodyRead());

        // Only a usermessages row with the same _id is replaced. Each table has its own primary
        // key, so the same id can exist in messages as well.
        return db.replace("usermessages", null, initialValues);
    }

    /**
     * Changes only the favorite column of the row with this _id and leaves the rest of it alone.
     * Returns the number of rows changed: 1, or 0 when no message has that id, because _id is the
     * primary key.
     */
    public int updateMessageFavorite(Message m) {
        ContentValues cv = new ContentValues();

        // Writes 1 or 0 explicitly; these are the values that the favorite=1 queries and the
        // readers test for.
        if (m.isFavorite()) {
            cv.put("favorite", 1);
        } else {
            cv.put("favorite", 0);
        }

        return db.update("messages", cv, "_id= ?", new String[]{m.getId()});
    }

    /**
     * Sets favorite to the same value on each id in the list, one update per id and no transaction
     * around them, so each change is committed on its own. Unknown ids are skipped without notice,
     * and an empty list does nothing.
     */
    public void updateMessageFavorites(boolean markFavorite, ArrayList<String> ids) {

        for (int i=0; i<ids.size(); i++) {
            ContentValues cv = new ContentValues();
            if (markFavorite) {
                cv.put("favorite", 1);
            } else {
                cv.put("favorite", 0);
            }
            db.update("messages", cv, "_id= ?", new String[]{ids.get(i)});
        }
    }

    /**
     * Replaces each proximity message in list order, with the same column mapping as
     * insertProxMessage. Returns how many replace calls did not report -1; a failed row is not
     * counted and the loop goes on with the next one.
     */
    public long insertProxMessages(ArrayList<ProximityMessage> messages) {
        long number = 0;
        for (int i = 0; i < messages.size(); i++) {
            ProximityMessage m = messages.get(i);

            ContentValues initialValues = new ContentValues();
            initialValues.put("_id", m.getId());
            initialValues.put("message", m.getMessage());
            initialValues.put("subject", m.getSubject());
            initialValues.put("notifier", m.getNotifierId());
            initialValues.put("favorite", m.isFavorite());
            initialValues.put("unread", m.isUnread());
            initialValues.put("name", m.getName());
            initialValues.put("date", m.getDate());
            initialValues.put("dateexpiration", m.getExpirationDate());
            initialValues.put("bodyread", m.isBodyRead());
            initialValues.put("distance", m.getDistance());

            // Same 0, 0 coordinates as insertProxMessage when geo is null.
            if (m.getGeo() != null) {
                initialValues.put("lng", m.getGeo().getLng());
                initialValues.put("lat", m.getGeo().getLat());
            } else {
                initialValues.put("lng", 0);
                initialValues.put("lat", 0);
            }

             // Example: for three messages where only the second replace returns -1, number ends
             // at 2.
             if (db.replace("proximity", null, initialValues)!=-1) {
                 number++;
             }
        }

        return number;
    }

	/**
	 * Batch form of insertMessage, one replace per message with no transaction. Returns how many
	 * rows replace accepted: a list of 5 where every row succeeds returns 5, and an empty list
	 * returns 0 without touching the database.
	 */
	public long insertMessages(ArrayList<Message> messages) {
		long number = 0;
		for (int i = 0; i < messages.size(); i++) {
			ContentValues initialValues = new ContentValues();
			Message m = messages.get(i);
			initialValues.put("_id", m.getId());
			initialValues.put("subject", m.getSubject());
			initialValues.put("message", m.getMessage());
			initialValues.put("description", m.getDescription());
			initialValues.put("sender", m.getSender());
			initialValues.put("receiver", m.getReceiver());
			initialValues.put("notifier", m.getNotifierId());
			initialValues.put("favorite", m.isFavorite());
            initialValues.put("hasdocument", m.isHasDocument());
            initialValues.put("documenttype", m.getDocumentType());
            initialValues.put("docname", m.getDocName());
            initialValues.put("docsize", m.getDocSize());
			initialValues.put("unread", m.isUnread());
			initialValues.put("incoming", m.getType().equals(Message.MessageType.INCOMING));
			initialValues.put("name", m.getName());
			initialValues.put("date", m.getDate());
			initialValues.put("dateread", m.getReadDate());
            initialValues.put("datereceived", m.getReceivedDate());
			initialValues.put("bodyread", m.isBodyRead());

			if (db.replace("messages", null, initialValues)!=-1) {
                number++;
            }
		}
		return number;
	}

    // Delete messages of a given notifier
    public boolean deleteMessagesFromNotifier(String notifierId) {
        // True when at least one row had this notifier; only messages is touched, not usermessages
        // or proximity.
        return db.delete("messages", "notifier=?", new String[] { notifierId }) > 0;
    }

    // Delete messages of the notifiers of the given groups
    public void deleteMessagesFromNotifiers(ArrayList<Group> groups) {
        // Runs one delete per group, using the group's notifier id. The number of rows removed is
        // not reported, and usermessages rows are left as they are.
        for (int i=0; i<groups.size(); i++) {
            db.delete("messages", "notifier=?", new String[] { groups.get(i).getNotifierId() });
        }
    }

	/**
	 * _id is the primary key, so true means exactly one row was removed.
	 */
	public boolean deleteMessage(String id) {
		return db.delete("messages", "_id=?", new String[] { id }) > 0;
	}

	/**
	 * Deletes from proximity only; a row with the same id in messages stays.
	 */
	public boolean deleteProxMessage(String id) {
		return db.delete("proximity", "_id=?", new String[] { id }) > 0;
	}

	/**
	 * Deletes from usermessages only, matched on _id.
	 */
	public boolean deleteUserMessage(String id) {
		return db.delete("usermessages", "_id=?", new String[] { id }) > 0;
	}

	// Delete the given messages, returns how many were deleted
	public int deleteMessages(ArrayList<Message> messages) {
		// Counts the ids that matched a row. A repeated id counts once, because its second delete
		// finds nothing: [a, a, b] with a and b stored returns 2.
		int number=0;
		for (int i=0; i<messages.size(); i++) {
			boolean deleted = db.delete("messages", "_id=?", new String[] {messages.get(i).getId()}) > 0;
			if (deleted) number++;
		}
		return number;
	}

    // Delete the given proximity messages, returns how many were deleted
    public int deleteProxMessages(ArrayList<ProximityMessage> messages) {
        int number=0;
        for (int i=0; i<messages.size(); i++) {
            // Same counting as deleteMessages, applied to the proximity table.
            boolean deleted = db.delete("proximity", "_id=?", new String[] {messages.get(i).getId()}) > 0;
            if (deleted) number++;
        }
        return number;
    }

	/**
	 * Same counting as deleteMessages, applied to usermessages.
	 */
	public int deleteUserMessages(ArrayList<Message> messages) {
		int number=0;
		for (int i=0; i<messages.size(); i++) {
			boolean deleted = db.delete("usermessages", "_id=?", new String[] {messages.get(i).getId()}) > 0;
			if (deleted) number++;
		}
		return number;
	}

	// Delete all messages from current user
	public boolean deleteAllMessagesFromCurrentUser() {
		// A null where clause removes every row of messages, whatever its notifier. usermessages
		// and proximity keep their rows.
		return db.delete("messages", null, null) > 0;
	}

    /**
     * Returns every proximity row, newest date first with _id breaking ties, with no limit and no
     * paging; an empty table gives an empty list. message and bodyread are not in the projection,
     * so those fields stay at the ProximityMessage defaults, while getProxMessage loads them.
     */
    public ArrayList<ProximityMessage> getProximityMessages()
    {
        ArrayList<ProximityMessage> messages = new ArrayList<ProximityMessage>();

        Cursor cur = db.query("proximity",
                new String[]{"_id", "subject",
                        "name", "notifier",
                        "favorite", "unread",
                        "date", "distance",
                        "dateexpiration", "lng",
                        "lat" },
                null,
                null,
                null,
                null,
                "date DESC, _id DESC",
                null);

        // moveToFirst is false on an empty result. The reader expects the cursor to be on its
        // first row already, so it is called only when this succeeds.
        if (cur.moveToFirst()) {
            messages = readProximityMessages(cur);
        }
        cur.close();
        return messages;
    }

	/**
	 * Returns one page of at most amount rows of a notifier's messages, newest first, as list
	 * items without body, sender or document details. A non-null filter keeps subjects that
	 * contain it. When last_shown and last_id are both non-null they are the date and _id of the
	 * last row on the previous page, and the rows after it are selected; if either is null, the
	 * first page is returned.
	 */
	public ArrayList<Message> getMessagesShort(String notifierId, String last_shown, String last_id, int amount, String filter)
	{
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cur;

        if (filter != null) {
            // Example: last_shown "1000" and last_id "m5" leave out rows dated after 1000 and rows
            // dated 1000 whose _id is "m5" or sorts above it, so the page begins right after the
            // last row shown. _id is text and compares as text, so "10" sorts below "9".
            if (last_shown != null && last_id != null) {
                // Paging step. Only rows dated before the last shown date, or on it with an _id
                // that sorts below the last shown id, are returned. The cast turns the text
                // argument into an integer for the date test.
                cur = db.query("messages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "notifier"},
                        "notifier=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer))) and (subject like ?)",
                        new String[]{notifierId, last_shown, last_id, last_shown, "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));

            } else {
                // First filtered page. The filter is wrapped in % so it matches anywhere in the
                // subject; a % or _ inside filter also acts as a LIKE wildcard, and SQLite's LIKE
                // ignores case for ASCII letters.
                cur = db.query("messages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "notifier"},
                        "notifier=? and (subject like ?)",
                        new String[]{notifierId, "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        } else {
            // Unfiltered paging step with the same date and _id boundary as the filtered one.
            if (last_shown != null && last_id != null) {
                cur = db.query("messages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "notifier"},
                        "notifier=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                        new String[]{notifierId, last_shown, last_id, last_shown},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            } else {
                // First unfiltered page. amount becomes the LIMIT string, so 0 returns no rows and
                // SQLite reads a negative limit as no limit.
                cur = db.query("messages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "notifier"},
                        "notifier=?",
                        new String[]{notifierId},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        }

        if (cur.moveToFirst()) {
            // readMessagesShort reads only the nine columns in this projection, so any column it
            // reads must be listed here.
            messages = readMessagesShort(cur);
        }
        cur.close();
        return messages;
	}

	/**
	 * Same paging as getMessagesShort, over usermessages and keyed by user. Here the paging branch
	 * is chosen on last_shown alone and last_id is then bound with it, so callers pass both
	 * together.
	 */
	public ArrayList<Message> getUserMessagesShort(String userId, String last_shown, String last_id, int amount, String filter)
	{
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cur;

        if (filter != null) {
            if (last_shown != null) {
                cur = db.query("usermessages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "user"},
                        "user=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer))) and (subject like ?)",
                        new String[]{userId, last_shown, last_id, last_shown, "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            } else {
                cur = db.query("usermessages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "user"},
                        "user=? and (subject like ?)",
                        new String[]{userId, "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        } else {

            if (last_shown != null) {
                cur = db.query("usermessages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "user"},
                        "user=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                        new String[]{userId, last_shown, last_id, last_shown},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            } else {
                // First unfiltered page of a user's messages, newest first.
                cur = db.query("usermessages",
                        new String[]{"_id", "subject",
                                "description", "date",
                                "incoming", "favorite",
                                "unread", "hasdocument", "user"},
                        "user=?",
                        new String[]{userId},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        }

        if (cur.moveToFirst()) {
            messages = readUserMessagesShort(cur);
        }
        cur.close();
        return messages;
	}

	/**
	 * Loads the full row of the message just below the one given by last_shown and last_id in the
	 * notifier's list order, using the same filter as the list, or returns null when that message
	 * is the last. Both keys are required, since they are always bound here.
	 */
	public Message getNextMessage(String notifierId, String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;

        if (filter != null) {
            // A null projection selects every column, which readMessage needs for body, sender and
            // document fields.
            cur = db.query("messages",
                    null,
                    "notifier=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer))) and (subject like ?)",
                    new String[]{notifierId, last_shown, last_id, last_shown, "%" + filter + "%"},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        } else {
            cur = db.query("messages",
                    null,
                    "notifier=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                    new String[]{notifierId, last_shown, last_id, last_shown},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        }
        // Descending order with limit 1 makes the first row the nearest older one.
        if (cur.moveToFirst()) {
            message = readMessage(cur);
        }
        cur.close();
        return message;
	}

	/**
	 * Steps to the next older proximity row across the whole table, since the proximity list has
	 * no notifier or filter; returns null past the last row.
	 */
	public ProximityMessage getNextProxMessage(String last_shown, String last_id)
	{
		ProximityMessage message = null;
		Cursor cur;

		// The where clause holds only the boundary test, so its OR needs no outer parentheses. Any
		// condition added with and would have to wrap the OR, as the other queries do.
		cur = db.query("proximity",
				null,
				"date<cast(? as integer) or (_id<? and date=cast(? as integer))",
				new String[]{last_shown, last_id, last_shown},
				null,
				null,
				"date DESC, _id DESC",
				"1");

		if (cur.moveToFirst()) {
			// Uses the full reader, so message and bodyread are filled, unlike the rows from
			// getProximityMessages.
			message = readProximityMessage(cur);
		}
		cur.close();
		return message;
	}

	/**
	 * usermessages counterpart of getNextMessage, keyed by user; readUserMessage marks the result
	 * ADMIN.
	 */
	public Message getNextUserMessage(String userId,String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;

        if (filter != null) {
            cur = db.query("usermessages",
                    null,
                    "user=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer))) and (subject like ?)",
                    new String[]{userId, last_shown, last_id, last_shown, "%" + filter + "%"},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        } else {
            cur = db.query("usermessages",
                    null,
                    "user=? and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                    new String[]{userId, last_shown, last_id, last_shown},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        }
        if (cur.moveToFirst()) {
            message = readUserMessage(cur);
        }
        cur.close();
        return message;
	}

	/**
	 * Uses a later date, or the same date and a higher _id, with ascending order, so limit 1 gives
	 * the nearest row above the current one in list order. Returns null at the top.
	 */
	public Message getPrevMessage(String notifierId, String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;
        // The filter branch matches the list's subject filter, so previous and next walk the same
        // sequence that getMessagesShort pages through.
        if (filter != null) {
            cur = db.query("messages",
                    null,
                    "notifier=? and (date>cast(? as integer) or (_id>? and date=cast(? as integer))) and (subject like ?)",
                    new String[]{notifierId, last_shown, last_id, last_shown, "%" + filter + "%"},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        } else {
            cur = db.query("messages",
                    null,
                    "notifier=? and (date>cast(? as integer) or (_id>? and date=cast(? as integer)))",
                    new String[]{notifierId, last_shown, last_id, last_shown},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        }

        if (cur.moveToFirst()) {
            message = readMessage(cur);
        }
        cur.close();
        return message;
	}

	/**
	 * Mirror of getNextProxMessage: a later date, or the same date with a higher _id, in ascending
	 * order with limit 1. Returns null at the newest row.
	 */
	public ProximityMessage getPrevProxMessage(String last_shown, String last_id)
	{
		ProximityMessage message = null;
		Cursor cur;

		cur = db.query("proximity",
				null,
				"date>cast(? as integer) or (_id>? and date=cast(? as integer))",
				new String[]{last_shown, last_id, last_shown},
				null,
				null,
				"date ASC, _id ASC",
				"1");

		if (cur.moveToFirst()) {
			message = readProximityMessage(cur);
		}
		cur.close();
		return message;
	}

	/**
	 * Mirror of getNextUserMessage. Example: with rows (1000, "a"), (1000, "b") and (1200, "c")
	 * and the current row (1000, "a"), the candidates are "b" and "c"; ascending order puts "b"
	 * first, so "b" is returned.
	 */
	public Message getPrevUserMessage(String userId, String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;

        if (filter != null) {
            cur = db.query("usermessages",
                    null,
                    "user=? and (date>cast(? as integer) or (_id>? and date=cast(? as integer))) and (subject like ?)",
                    new String[]{userId, last_shown, last_id, last_shown, "%" + filter + "%"},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        } else {
            cur = db.query("usermessages",
                    null,
                    "user=? and (date>cast(? as integer) or (_id>? and date=cast(? as integer)))",
                    new String[]{userId, last_shown, last_id, last_shown},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        }

        if (cur.moveToFirst()) {
            message = readUserMessage(cur);
        }
        cur.close();
        return message;
	}

    /**
     * Builds one Message per row, starting with the row the cursor is on and advancing until
     * moveToNext fails. The caller must have positioned the cursor with moveToFirst, and the
     * caller closes it. Every column read here must be in the caller's projection.
     */
    private ArrayList<Message> readMessagesShort(Cursor cur)
    {
        ArrayList<Message> messages = new ArrayList<Message>();

        do {
            Message me = new Message();
            me.setId(cur.getString(cur.getColumnIndex("_id")));
            me.setNotifierId(cur.getString(cur.getColumnIndex("notifier")));
            me.setSubject(cur.getString(cur.getColumnIndex("subject")));
            me.setDate(cur.getLong(cur.getColumnIndex("date")));
            me.setDescription(cur.getString(cur.getColumnIndex("description")));

            // Flags decode as true only when they equal 1; any other stored value, 0 included,
            // gives false.
            int fav = cur.getInt(cur.getColumnIndex("favorite"));
            if(fav == 1){
                me.setFavorite(true);
            }
            else{
                me.setFavorite(false);
            }

            int unread = cur.getInt(cur.getColumnIndex("unread"));
            if(unread == 1){
                me.setUnread(true);
            }
            else{
                me.setUnread(false);
            }

            // incoming 1 gives INCOMING and anything else OUTGOING, the reverse of how
            // insertMessage stores the type.
            int incoming = cur.getInt(cur.getColumnIndex("incoming"));
            if(incoming == 1){
                me.setType(Message.MessageType.INCOMING);
            }
            else{
                me.setType(Message.MessageType.OUTGOING);
            }

            int hasDoc = cur.getInt(cur.getColumnIndex("hasdocument"));
            if(hasDoc == 1){
                me.setHasDocument(true);
            }
            else{
                me.setHasDocument(false);
            }

            messages.add(me);
        } while (cur.moveToNext());

        return messages;
    }

	/**
	 * List reader for the projection of getProximityMessages. It reads neither message nor
	 * bodyread, because that query does not fetch them.
	 */
	private ArrayList<ProximityMessage> readProximityMessages(Cursor cur)
	{
		ArrayList<ProximityMessage> messages = new ArrayList<ProximityMessage>();

		do {
			ProximityMessage me = new ProximityMessage();
			me.setId(cur.getString(cur.getColumnIndex("_id")));
			me.setNotifierId(cur.getString(cur.getColumnIndex("notifier")));
			me.setSubject(cur.getString(cur.getColumnIndex("subject")));
			me.setName(cur.getString(cur.getColumnIndex("name")));
			me.setDate(cur.getLong(cur.getColumnIndex("date")));

			int fav = cur.getInt(cur.getColumnIndex("favorite"));
			if(fav == 1){
				me.setFavorite(true);
			}
			else{
				me.setFavorite(false);
			}

			int unread = cur.getInt(cur.getColumnIndex("unread"));
			if(unread == 1){
				me.setUnread(true);
			}
			else{
				me.setUnread(false);
			}

			me.setExpirationDate(cur.getLong(cur.getColumnIndex("dateexpiration")));
			me.setDistance(cur.getDouble(cur.getColumnIndex("distance")));
			// Builds GeoInformation from lat and then lng; rows written without geo come back as
			// 0, 0.
			me.setGeo(new GeoInformation(cur.getDouble(cur.getColumnIndex("lat")), cur.getDouble(cur.getColumnIndex("lng"))));

			messages.add(me);
		} while (cur.moveToNext());

		return messages;
	}

    /**
     * Like readMessagesShort, but fills userId from the user column instead of notifierId.
     */
    private ArrayList<Message> readUserMessagesShort(Cursor cur)
    {
        ArrayList<Message> messages = new ArrayList<Message>();

        do {
            Message me = new Message();
            me.setId(cur.getString(cur.getColumnIndex("_id")));
            me.setUserId(cur.getString(cur.getColumnIndex("user")));
            me.setSubject(cur.getString(cur.getColumnIndex("subject")));
            me.setDate(cur.getLong(cur.getColumnIndex("date")));
            me.setDescription(cur.getString(cur.getColumnIndex("description")));

            int fav = cur.getInt(cur.getColumnIndex("favorite"));
            if(fav == 1){
                me.setFavorite(true);
            }
            else{
                me.setFavorite(false);
            }
            int unread = cur.getInt(cur.getColumnIndex("unread"));
            if(unread == 1){
                me.setUnread(true);
            }
            else{
                me.setUnread(false);
            }

            int incoming = cur.getInt(cur.getColumnIndex("incoming"));
            if(incoming == 1){
                me.setType(Message.MessageType.INCOMING);
            }
            else{
                me.setType(Message.MessageType.OUTGOING);
            }

            int hasDoc = cur.getInt(cur.getColumnIndex("hasdocument"));
            if(hasDoc == 1){
                me.setHasDocument(true);
            }
            else{
                me.setHasDocument(false);
            }

            messages.add(me);
        } while (cur.moveToNext());

        return messages;
    }

	/**
	 * Reader for the projection of getShortFavorites. It sets name, because favorites span
	 * notifiers, and skips description, which that query does not fetch.
	 */
	private ArrayList<Message> readMessagesFavShort(Cursor cur)
	{
		ArrayList<Message> messages = new ArrayList<Message>();

		do {
			Message me = new Message();
			me.setId(cur.getString(cur.getColumnIndex("_id")));
			me.setNotifierId(cur.getString(cur.getColumnIndex("notifier")));
			me.setSubject(cur.getString(cur.getColumnIndex("subject")));
			me.setDate(cur.getLong(cur.getColumnIndex("date")));
			me.setName(cur.getString(cur.getColumnIndex("name")));

			int fav = cur.getInt(cur.getColumnIndex("favorite"));
			if(fav == 1){
				me.setFavorite(true);
			}
			else{
				me.setFavorite(false);
			}

			int unread = cur.getInt(cur.getColumnIndex("unread"));
			if(unread == 1){
				me.setUnread(true);
			}
			else{
				me.setUnread(false);
			}

			int hasDoc = cur.getInt(cur.getColumnIndex("hasdocument"));
			if(hasDoc == 1){
				me.setHasDocument(true);
			}
			else{
				me.setHasDocument(false);
			}

			int incoming = cur.getInt(cur.getColumnIndex("incoming"));
			if (incoming == 1) {
				me.setType(Message.MessageType.INCOMING);
			} else {
				me.setType(Message.MessageType.OUTGOING);
			}

			messages.add(me);
		} while (cur.moveToNext());

		return messages;
	}

    /**
     * Turns a full messages row into a Message marked REGULAR. The cursor must come from a query
     * that selects every column, as getMessage and the next and previous lookups do.
     */
    private Message readMessage(Cursor cursor) {
        Message msg = new Message();
        msg.setCategory(Message.MessageCategory.REGULAR);

        msg.setId(cursor.getString(cursor.getColumnIndex("_id")));
        msg.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
        msg.setMessage(cursor.getString(cursor.getColumnIndex("message")));
        msg.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        msg.setSender(cursor.getString(cursor.getColumnIndex("sender")));
        msg.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));

        msg.setNotifierId(cursor.getString(cursor.getColumnIndex("notifier")));

        int fav = cursor.getInt(cursor.getColumnIndex("favorite"));
        if(fav == 1){
            msg.setFavorite(true);
        }
        else{
            msg.setFavorite(false);
        }
        int hasDoc = cursor.getInt(cursor.getColumnIndex("hasdocument"));
        // Document type, name and size are read only when hasdocument is 1. Otherwise they keep
        // the Message defaults, even if the row holds values.
        if(hasDoc == 1){
            msg.setHasDocument(true);
            msg.setDocumentType(cursor.getString(cursor.getColumnIndex("documenttype")));
            msg.setDocName(cursor.getString(cursor.getColumnIndex("docname")));
            msg.setDocSize(cursor.getLong(cursor.getColumnIndex("docsize")));
        }
        else{
            msg.setHasDocument(false);
        }

        int unread = cursor.getInt(cursor.getColumnIndex("unread"));
        if(unread == 1){
            msg.setUnread(true);
        }
        else{
            msg.setUnread(false);
        }

        int incoming = cursor.getInt(cursor.getColumnIndex("incoming"));
        if (incoming == 1) {
            msg.setType(Message.MessageType.INCOMING);
        } else {
            msg.setType(Message.MessageType.OUTGOING);
        }

        msg.setName(cursor.getString(cursor.getColumnIndex("name")));
        msg.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        msg.setReadDate(cursor.getLong(cursor.getColumnIndex("dateread")));
        msg.setReceivedDate(cursor.getLong(cursor.getColumnIndex("datereceived")));

        // bodyread decodes like the other flags: 1 is true and anything else false.
        int bodyRead = cursor.getInt(cursor.getColumnIndex("bodyread"));
        if(bodyRead == 1){
            msg.setBodyRead(true);
        }
        else{
            msg.setBodyRead(false);
        }

        return msg;
    }

	/**
	 * Single-row reader for queries that select all columns. Unlike readProximityMessages it also
	 * reads message and bodyread.
	 */
	private ProximityMessage readProximityMessage(Cursor cur)
	{
		ProximityMessage me = new ProximityMessage();
		me.setId(cur.getString(cur.getColumnIndex("_id")));
		me.setNotifierId(cur.getString(cur.getColumnIndex("notifier")));
		me.setSubject(cur.getString(cur.getColumnIndex("subject")));
		me.setName(cur.getString(cur.getColumnIndex("name")));
		me.setMessage(cur.getString(cur.getColumnIndex("message")));
		me.setDate(cur.getLong(cur.getColumnIndex("date")));

		int fav = cur.getInt(cur.getColumnIndex("favorite"));
		if(fav == 1){
			me.setFavorite(true);
		}
		else{
			me.setFavorite(false);
		}

		int unread = cur.getInt(cur.getColumnIndex("unread"));
		if(unread == 1){
			me.setUnread(true);
		}
		else{
			me.setUnread(false);
		}

		int bodyMsg = cur.getInt(cur.getColumnIndex("bodyread"));
		if(bodyMsg == 1){
			me.setBodyRead(true);
		}
		else{
			me.setBodyRead(false);
		}

		me.setExpirationDate(cur.getLong(cur.getColumnIndex("dateexpiration")));
		me.setDistance(cur.getDouble(cur.getColumnIndex("distance")));
		me.setGeo(new GeoInformation(cur.getDouble(cur.getColumnIndex("lat")), cur.getDouble(cur.getColumnIndex("lng"))));

		return me;
	}

	/**
	 * Same as readMessage for a usermessages row, but it marks the Message ADMIN and fills userId
	 * from user instead of notifierId.
	 */
	private Message readUserMessage(Cursor cursor) {
		Message msg = new Message();
		msg.setCategory(Message.MessageCategory.ADMIN);

		msg.setId(cursor.getString(cursor.getColumnIndex("_id")));
		msg.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
		msg.setMessage(cursor.getString(cursor.getColumnIndex("message")));
		msg.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		msg.setSender(cursor.getString(cursor.getColumnIndex("sender")));
		msg.setReceiver(cursor.getString(cursor.getColumnIndex("receiver")));

		msg.setUserId(cursor.getString(cursor.getColumnIndex("user")));

		int fav = cursor.getInt(cursor.getColumnIndex("favorite"));
		if(fav == 1){
			msg.setFavorite(true);
		}
		else{
			msg.setFavorite(false);
		}
		int hasDoc = cursor.getInt(cursor.getColumnIndex("hasdocument"));
		if(hasDoc == 1){
			msg.setHasDocument(true);
			msg.setDocumentType(cursor.getString(cursor.getColumnIndex("documenttype")));
			msg.setDocName(cursor.getString(cursor.getColumnIndex("docname")));
			msg.setDocSize(cursor.getLong(cursor.getColumnIndex("docsize")));
		}
		else{
			msg.setHasDocument(false);
		}

		int unread = cursor.getInt(cursor.getColumnIndex("unread"));
		if(unread == 1){
			msg.setUnread(true);
		}
		else{
			msg.setUnread(false);
		}

		int incoming = cursor.getInt(cursor.getColumnIndex("incoming"));
		if (incoming == 1) {
			msg.setType(Message.MessageType.INCOMING);
		} else {
			msg.setType(Message.MessageType.OUTGOING);
		}

		msg.setName(cursor.getString(cursor.getColumnIndex("name")));
		msg.setDate(cursor.getLong(cursor.getColumnIndex("date")));
		msg.setReadDate(cursor.getLong(cursor.getColumnIndex("dateread")));
		msg.setReceivedDate(cursor.getLong(cursor.getColumnIndex("datereceived")));

		int bodyRead = cursor.getInt(cursor.getColumnIndex("bodyread"));
		if(bodyRead == 1){
			msg.setBodyRead(true);
		}
		else{
			msg.setBodyRead(false);
		}

		return msg;
	}

	/**
	 * Pages through the favorite messages of all notifiers, newest first, with the same date and
	 * _id boundary as getMessagesShort. A non-null filter matches the subject or the name. Paging
	 * starts when last_shown is non-null, and last_id is bound with it.
	 */
	public ArrayList<Message> getShortFavorites(String last_shown, String last_id, int amount, String filter)
	{
        ArrayList<Message> messages = new ArrayList<Message>();
        Cursor cur;

        if (filter != null) {
            if (last_shown != null) {
                // The parentheses around the favorite and boundary tests keep the OR inside the
                // boundary from reaching outside the favorite=1 condition; without them,
                // non-favorite rows dated earlier would pass.
                cur = db.query(
                        "messages",
                        new String[]{"_id", "subject",
                                "date", "favorite", "unread",
                                "hasdocument", "name", "incoming", "notifier"},
                        "(favorite=1 and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))) and ((subject like ?) or (name like ?))",
                        new String[]{last_shown, last_id, last_shown, "%" + filter + "%", "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            } else {
                cur = db.query(
                        "messages",
                        new String[]{"_id", "subject",
                                "date", "favorite", "unread",
                                "hasdocument", "name", "incoming", "notifier"},
                        "(favorite=1) and ((subject like ?) or (name like ?))",
                        new String[]{"%" + filter + "%", "%" + filter + "%"},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        } else {
            if (last_shown != null) {
                cur = db.query(
                        "messages",
                        new String[]{"_id", "subject",
                                "date", "favorite", "unread",
                                "hasdocument", "name", "incoming", "notifier"},
                        "favorite=1 and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                        new String[]{last_shown, last_id, last_shown},
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            } else {
                // First unfiltered page: favorite=1 is a literal, so there are no selection
                // arguments.
                cur = db.query(
                        "messages",
                        new String[]{"_id", "subject",
                                "date", "favorite", "unread",
                                "hasdocument", "name", "incoming", "notifier"},
                        "favorite=1",
                        null,
                        null,
                        null,
                        "date DESC, _id DESC",
                        String.valueOf(amount));
            }
        }

        if (cur.moveToFirst()) {
            // readMessagesFavShort relies on name being in this projection.
            messages = readMessagesFavShort(cur);
        }
        cur.close();
        return messages;
	}

	/**
	 * Next older favorite after the given date and _id, using the same subject-or-name filter as
	 * getShortFavorites so that stepping follows the list; returns null at the end.
	 */
	public Message getNextMessageFavorite(String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;

        if (filter != null) {
            cur = db.query(
                    "messages",
                    null,
                    "(favorite=1 and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))) and ((subject like ?) or (name like ?))",
                    new String[]{last_shown, last_id, last_shown, "%" + filter + "%", "%" + filter + "%"},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        } else {
            cur = db.query(
                    "messages",
                    null,
                    "favorite=1 and (date<cast(? as integer) or (_id<? and date=cast(? as integer)))",
                    new String[]{last_shown, last_id, last_shown},
                    null,
                    null,
                    "date DESC, _id DESC",
                    "1");
        }

        if (cur.moveToFirst()) {
            message = readMessage(cur);
        }
        cur.close();
        return message;
	}

	/**
	 * Next newer favorite, found with ascending order and limit 1, using the same filter as the
	 * list; returns null at the newest favorite.
	 */
	public Message getPrevMessageFavorite(String last_shown, String last_id, String filter)
	{
        Message message = null;
        Cursor cur;
        if (filter != null) {
            cur = db.query(
                    "messages",
                    null,
                    "(favorite=1 and (date>cast(? as integer) or (_id>? and date=cast(? as integer)))) and ((subject like ?) or (name like ?))",
                    new String[]{last_shown, last_id, last_shown, "%" + filter + "%", "%" + filter + "%"},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        } else {
            cur = db.query(
                    "messages",
                    null,
                    "favorite=1 and (date>cast(? as integer) or (_id>? and date=cast(? as integer)))",
                    new String[]{last_shown, last_id, last_shown},
                    null,
                    null,
                    "date ASC, _id ASC",
                    "1");
        }

        if (cur.moveToFirst()) {
            message = readMessage(cur);
        }
        cur.close();
        return message;
	}

    /**
     * Counts by fetching the matching _id values and taking the cursor's row count. unread is
     * bound as the string "1"; SQLite applies the column's integer affinity to it, so it matches
     * rows stored as 1.
     */
    public int getCountNotifierUnread(String notifierId) {
        Cursor cur = db.rawQuery("select _id from messages where notifier=? and unread=?", new String[] {notifierId, "1"});

        int amount =  cur.getCount();
        cur.close();
        return amount;
    }

    /**
     * Same unread count as getCountNotifierUnread, over usermessages and keyed by user.
     */
    public int getCountUserUnread(String userId) {
        Cursor cur = db.rawQuery("select _id from usermessages where user=? and unread=?", new String[] {userId, "1"});

        int amount =  cur.getCount();
        cur.close();
        return amount;
    }

	/**
	 * Total of a notifier's messages, or only those whose subject contains filter; readGroups
	 * calls it with null to fill each group's total.
	 */
	public int countMessagesShort(String notifierId, String filter)
	{
		Cursor cur;

		if (filter == null) {
			cur = db.rawQuery("select _id from messages where notifier=?", new String[] {notifierId});
		} else {
			cur = db.query("messages",
					new String[] { "_id" },
					"notifier=? and (subject like ?)", new String[] { notifierId, "%" + filter + "%" }, null, null, null, null);
		}

		int amount =  cur.getCount();
        cur.close();
        return amount;
	}

	/**
	 * Same as countMessagesShort, over usermessages and keyed by user.
	 */
	public int countUserMessagesShort(String userId, String filter)
	{
		Cursor cur;
		if (filter == null) {
			cur = db.rawQuery("select _id from usermessages where user=?", new String[] {userId});
		} else {
			cur = db.query("usermessages",
					new String[] { "_id" },
					"user=? and (subject like ?)", new String[] { userId, "%" + filter + "%" }, null, null, null, null);
		}

		int amount =  cur.getCount();
        cur.close();
        return amount;
	}

	/**
	 * Counts favorite rows across all notifiers; with a filter, only the subject is tested.
	 */
	public int countFavorites(String filter)
	{
		Cursor cur;

		if (filter == null) {
			cur = db.rawQuery("select _id from messages where favorite=1", null);
		} else {
            cur = db.query("messages",
                    new String[] { "_id" },
                    "(favorite=1) and (subject like ?)", new String[] { "%" + filter + "%" }, null, null, null, null);
		}

		int amount =  cur.getCount();
		cur.close();
		return amount;
	}

    /**
     * Returns one Group per notifier found in messages, ordered by the date of its newest message
     * and then by notifier id, both descending, with at most amount groups. For paging, last_shown
     * is the last group's newest date and last_id its notifier id; a non-null filter keeps groups
     * whose name contains it.
     */
    public ArrayList<Group> getGroups(String last_shown, String last_id, int amount, String filter)
    {
        ArrayList<Group> groups = new ArrayList<Group>();

        Cursor cur;

        if (filter != null) {
            if (last_shown != null) {
                // Example: last_shown "500" and last_id "n7" keep groups whose newest date is
                // below 500, or exactly 500 with a notifier id that sorts below "n7" as text. The
                // not-null test drops the group formed by rows without a notifier.
                cur = db.rawQuery("select notifier, name, count(*) as amount, max(date) as maxDate"
                        + " from messages group by notifier"
                        + " having notifier not null and (max(date)<cast(? as integer) or (notifier <? and max(date)=cast(? as integer)))" +
                        " and name like ?" +
                        " order by max(date) desc, notifier desc limit ?", new String[]{last_shown, last_id, last_shown, "%" + filter + "%", String.valueOf(amount)});
            } else {
                cur = db.rawQuery("select notifier, name, count(*) as amount, max(date) as maxDate"
                        + " from messages group by notifier"
                        + " having name like ?" +
                        " order by max(date) desc, notifier desc limit ?", new String[]{"%" + filter + "%", String.valueOf(amount)});
            }

        } else {
            if (last_shown != null) {
                cur = db.rawQuery("select notifier, name, count(*) as amount, max(date) as maxDate"
                        + " from messages group by notifier"
                        + " having notifier not null and (max(date)<cast(? as integer) or (notifier <? and max(date)=cast(? as integer)))"
                        + " order by max(date) desc, notifier desc limit ?", new String[]{last_shown, last_id, last_shown, String.valueOf(amount)});
            } else {
                // name is a bare column in a grouped query, so SQLite takes it from one of the
                // group's rows; if those rows hold different names, only one of them is shown.
                cur = db.rawQuery("select notifier, name, count(*) as amount, max(date) as maxDate"
                        + " from messages group by notifier"
                        + " order by max(date) desc, notifier desc limit ?", new String[]{String.valueOf(amount)});
            }
        }
        if (cur.moveToFirst()) {
            // Each group costs two more queries inside readGroups, one for its unread count and
            // one for its total.
            groups = readGroups(cur);
        }
        cur.close();

        return groups;
    }

	/**
	 * Counterpart of getGroups over usermessages, grouped by user, with last_id holding a user id
	 * when paging.
	 */
	public ArrayList<Group> getUserGroups(String last_shown, String last_id, int amount, String filter)
	{
        ArrayList<Group> groups = new ArrayList<Group>();

        Cursor cur;

        if (filter != null) {
            if (last_shown != null) {
                cur = db.rawQuery("select user, name, count(*) as amount, max(date) as maxDate"
                        + " from usermessages group by user"
                        + " having user not null and (max(date)<cast(? as integer) or (user <? and max(date)=cast(? as integer)))"
                        + " and name like ?"
                        + " order by max(date) desc, user desc limit ?", new String[]{last_shown, last_id, last_shown, "%" + filter + "%", String.valueOf(amount)});
            } else {
                cur = db.rawQuery("select user, name, count(*) as amount, max(date) as maxDate"
                        + " from usermessages group by user"
                        + " having name like ?"
                        + " order by max(date) desc, user desc limit ?", new String[]{"%" + filter + "%", String.valueOf(amount)});
            }

        } else {
            if (last_shown != null) {
                cur = db.rawQuery("select user, name, count(*) as amount, max(date) as maxDate"
                        + " from usermessages group by user"
                        + " having user not null and (max(date)<cast(? as integer) or (user <? and max(date)=cast(? as integer)))"
                        + " order by max(date) desc, user desc limit ?", new String[]{last_shown, last_id, last_shown, String.valueOf(amount)});
            } else {
                cur = db.rawQuery("select user, name, count(*) as amount, max(date) as maxDate"
                        + " from usermessages group by user"
                        + " order by max(date) desc, user desc limit ?", new String[]{String.valueOf(amount)});
            }
        }
        if (cur.moveToFirst()) {
            groups = readUserGroups(cur);
        }
        cur.close();

        return groups;
	}

	// Generate Array list of Groups - BY NOTIFIER
	public ArrayList<Group> readGroups(Cursor cur) {
		ArrayList<Group> grps = new ArrayList<Group>();

        // The cursor must already be on its first row. Each pass runs getCountNotifierUnread and
        // countMessagesShort for that row's notifier, so n groups run 2n extra queries, and the
        // cursor is closed here once the loop ends.
        do {
            Group grp = new Group();
            grp.setType(Group.GroupType.NOTIFIER);
            grp.setNotifierId(cur.getString(cur.getColumnIndex("notifier")));
            grp.setNotifierName(cur.getString(cur.getColumnIndex("name")));
            grp.setLastDate(cur.getLong(cur.getColumnIndex("maxDate")));
            // The unread and total counts cover all of the notifier's messages and ignore the
            // filter used to pick the group.
            grp.setMessages_unread(getCountNotifierUnread(cur.getString(cur.getColumnIndex("notifier"))));
            grp.setMessages_total(countMessagesShort(cur.getString(cur.getColumnIndex("notifier")), null));
            Logger.i("DBAdapter", "Group added : " + grp.toString());
            grps.add(grp);

        } while (cur.moveToNext());

        cur.close();
		return grps;
	}

	// Generate Array list of Groups - BY USER
	public ArrayList<Group> readUserGroups(Cursor cur) {
		ArrayList<Group> grps = new ArrayList<Group>();

		// Same loop as readGroups for user groups: two count queries per row against usermessages,
		// and the cursor is closed afterwards.
		do {
			Group grp = new Group();
			grp.setType(Group.GroupType.USER);
			grp.setUserId(cur.getString(cur.getColumnIndex("user")));
			grp.setUserName(cur.getString(cur.getColumnIndex("name")));
			grp.setLastDate(cur.getLong(cur.getColumnIndex("maxDate")));
			grp.setMessages_unread(getCountUserUnread(cur.getString(cur.getColumnIndex("user"))));
			grp.setMessages_total(countUserMessagesShort(cur.getString(cur.getColumnIndex("user")), null));
            Logger.i("DBAdapter", "Group added : " + grp.toString());
			grps.add(grp);

		} while (cur.moveToNext());

        cur.close();
		return grps;
	}

	/**
	 * Counts groups by grouping messages by notifier and taking the row count of the result; rows
	 * with a null notifier form one more group of their own. With a filter, only groups whose
	 * chosen name contains it are counted.
	 */
	public int countGroups(String filter) {
		Cursor cur;
		if (filter==null) {
			cur = db.rawQuery("select name from messages group by notifier", null);
		} else {
			cur = db.rawQuery("select name from messages"
					+ " group by notifier having name like ?", new String[]{"%" + filter + "%"});
		}
		int count = cur.getCount();
        cur.close();
        return count;
	}

	/**
	 * Same count as countGroups, over usermessages grouped by user.
	 */
	public int countUserGroups(String filter) {
		Cursor cur;
		if (filter == null) {
			cur = db.rawQuery("select name from usermessages group by user", null);
		} else {
			cur = db.rawQuery("select name from usermessages"
					+ " group by user having name like ?", new String[]{"%" + filter + "%"});
		}
		int count = cur.getCount();
        cur.close();
        return count;
	}


    // Get a full Message from the local database, or null if it is not stored
    public Message getMessage(String id) {
        Message msg =null;
        // _id is the primary key, so at most one row comes back, and moveToFirst decides between a
        // Message and null.
        Cursor cursor = db.query("messages", null, "_id=?",new String[]{id}, null, null, null);
        if (cursor.moveToFirst()) {
            msg = readMessage(cursor);
        }
        cursor.close();

        return msg;
    }

	/**
	 * Full proximity row by id, read through readProximityMessage, or null when no row has that
	 * id.
	 */
	public ProximityMessage getProxMessage(String id) {
		ProximityMessage msg =null;
		Cursor cursor = db.query("proximity", null, "_id=?",new String[]{id}, null, null, null);
		if (cursor.moveToFirst()) {
			msg = readProximityMessage(cursor);
		}
		cursor.close();
		return msg;
	}

	/**
	 * Full usermessages row by id, marked ADMIN, or null when no row has that id.
	 */
	public Message getUserMessage(String id)
	{
		Message msg =null;
		Cursor cursor = db.query("usermessages", null, "_id=?",new String[]{id}, null, null, null);
		if (cursor.moveToFirst()) {
			msg = readUserMessage(cursor);
		}
		cursor.close();
		return msg;
	}

    /**
     * Owns the database file and its schema. SQLiteOpenHelper calls onCreate for a new file and
     * onUpgrade when the stored version is lower than the one passed to super.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // The file's stored version is compared with 14; raising this number makes the next
            // open() run onUpgrade with the old and new numbers.
            super(context, "close2me", null, 14);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // _id is text, so uniqueness and the _id tie-break in every ordering use text
            // comparison. The flag columns are integers that hold 1 or 0.
            db.execSQL("create table messages (_id text primary key, " +
                   "subject text, " +
                   "message text, " +
                   "description text, " +
                   "sender text, " +
                   "receiver text, " +
                   "favorite integer, " +
                   "hasdocument integer, " +
                   "documenttype text, " +
                   "docname text, " +
                   "docsize integer, " +
                   "unread integer, " +
                   "date integer, " +
                   "dateread integer, " +
                   "datereceived integer, " +
                   "name text, " +
                   "incoming integer, " +
                   "bodyread integer, " +
                   "notifier text);");

			// Same columns as messages, except that user takes the place of notifier.
			db.execSQL("create table usermessages (_id text primary key, " +
					"subject text, " +
					"message text, " +
					"description text, " +
					"sender text, " +
					"receiver text, " +
					"favorite integer, " +
					"hasdocument integer, " +
					"documenttype text, " +
					"docname text, " +
					"docsize integer, " +
					"unread integer, " +
					"date integer, " +
					"dateread integer, " +
					"datereceived integer, " +
					"name text, " +
					"incoming integer, " +
					"bodyread integer, " +
					"user text);");

			// proximity has its own columns: no sender, receiver, description or document fields,
			// but distance, coordinates and an expiration date.
			db.execSQL("create table proximity (_id text primary key, " +
					"subject text, " +
					"message text, " +
					"favorite integer, " +
					"date integer, " +
					"dateexpiration integer, " +
					"name text, " +
					"bodyread integer, " +
					"notifier text, " +
					"distance double, " +
					"lng double, " +
					"lat double, " +
					"unread integer);");

			// Indexes on (notifier, date) and (favorite, date) match the where and order parts of
			// the per-notifier and favorites queries. proximity has no index on date, so its
			// date-ordered queries sort without one.
			db.execSQL("CREATE INDEX idx1_messages ON messages(notifier, date)");
			db.execSQL("CREATE INDEX idx2_messages ON messages(favorite, date)");

			// The usermessages indexes mirror those of messages, with user in place of notifier.
			db.execSQL("CREATE INDEX idx1_usermessages ON usermessages(user, date)");
			db.execSQL("CREATE INDEX idx2_usermessages ON usermessages(favorite, date)");
        }

        /**
         * Only files older than version 4 get any SQL here. For old versions 4 through 13 nothing
         * changes in the tables, and SQLiteOpenHelper then records the new version.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            Log.w("DBAdapter", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

			// The proximity table was added in version 4
			if (oldVersion<4) {
				// This definition matches the one in onCreate, since the readers and writers
				// expect the same proximity columns whichever path built the table.
				db.execSQL("create table proximity (_id text primary key, " +
						"subject text, " +
						"message text, " +
						"favorite integer, " +
						"date integer, " +
						"dateexpiration integer, " +
						"name text, " +
						"bodyread integer, " +
						"notifier text, " +
						"distance double, " +
						"lng double, " +
						"lat double, " +
						"unread integer);");
			}
        }
    }

}
