package com.galriren.ry.pay.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galriren.ry.pay.beans.MessageBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages live in one table of tdpay.db in the app files directory, keyed by id2. One cursor
 * field is reused by every query and is closed only by close().
 */
public class MessageDao {
	private SQLiteDatabase database;
	private Context context;
	private Cursor cursor;
	private String createTableSql = "create table if not exists messagetosqlitelisi("
			+ "id integer primary key autoincrement,id2 varchar(50),title varchar(50),content varchar(50),time varchar(50),flag varchar(2))";

	public MessageDao(Context c) {
		this.context = c;
		if (this.database == null) {
			this.database = SQLiteDatabase.openOrCreateDatabase(context.getFilesDir().toString()
					+ "/tdpay.db", null);
			// Runs on each construction; "if not exists" keeps the existing rows.
			this.database.execSQL(createTableSql);
		}
	}

	// Removes stored messages whose id2 does not appear in the given list.
	public void deleteMissing(List<MessageBean> list) {
		boolean flag;
		ArrayList<MessageBean> blist = getAllMessages();
		for (int i = 0; i < blist.size(); i++) {
			MessageBean m = blist.get(i);
			String id = m.getBody();
			flag = true;
			// Matching compares getBody() on both sides. An empty list removes every stored row,
			// and the scan costs stored × given comparisons.
			for (int j = 0; j < list.size(); j++) {
				MessageBean nm = list.get(j);
				String nid = nm.getBody();
				if (id.equals(nid)) {
					flag = false;
					break;
				}
			}
			if (flag) {
				try {
					deleteById(m.getBody());
				} catch (Exception e) {
					database.execSQL(createTableSql);
				}
			}
		}
	}

	public void deleteById(String id) {
		try {
			database.execSQL("delete from messagetosqlitelisi where id2 = ? ", new String[] { id });
		} catch (Exception e) {
			database.execSQL(createTableSql);
		}
	}

	// Inserts new messages and updates stored ones whose time has changed.
	public void saveMessages(List<MessageBean> list) {
		for (int j = 0; j < list.size(); j++) {
			MessageBean record = list.get(j);
			// id2 comes from getBody() and time from getType(). A stored row with both unchanged
			// is left alone, so it keeps its read flag.
			String id = record.getBody();
			String time = record.getType();

			if(!containsMessage(id)){
				try {
					insertMessage(record);
				} catch (Exception e) {
				}
			} else {
				if(!containsMessageAt(id, time)){
					updateMessage(record);
				}
			}
		}
	}
	
	public boolean containsMessage(String id2){
		try {
			cursor = database.rawQuery("select * from messagetosqlitelisi where id2 = ?",
					new String[] { id2 });
			if (cursor.getCount() > 0) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			// A query error counts as absent, so the message goes to insert.
			return false;
		}
	}

	public boolean containsMessageAt(String id2, String date) {
		cursor = database.rawQuery(
				"select * from messagetosqlitelisi where id2 = ? and time = ?", new String[] {
						id2, date });
		if (cursor.getCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public void updateMessage(MessageBean record) {
		String id = record.getBody();
		String title = record.getTitle();
		String content = record.getSender();
		String time = record.getType();
		try {
			// flag is reset to '0', so a changed message reads as unread again.
			database.execSQL("update messagetosqlitelisi set title = ? ,content = ?,time = ? ,flag = '0' where id2 = ?",
					new String[] { title, content, time, id });
		} catch (Exception e) {
		}
	}

	public void insertMessage(MessageBean record) {
		String id = record.getBody();
		String title = record.getTitle();
		String content = record.getSender();
		String time = record.getType();
		try {
			// The null id lets autoincrement assign it. The other values follow column order: id2,
			// title, content, time, flag.
			database.execSQL(
					"insert into messagetosqlitelisi values(null,?,?,?,?,?)", new String[] { id,
							title, content, time, "0" });
		} catch (Exception e) {

			e.printStackTrace();
			// Recreates the table and retries once; a second failure propagates.
			database.execSQL(createTableSql);
			database.execSQL(
					"insert into messagetosqlitelisi values(null,?,?,?,?,?)", new String[] { id,
							title, content, time, "0" });
		}
	}

	public ArrayList<MessageBean> getUnreadMessages() {
		MessageBean messagerecord = null;
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		try {
			// flag '0' is unread and '1' is read. id2 is varchar, so ordering is textual: "9"
			// sorts before "10".
			cursor = database.rawQuery("select * from messagetosqlitelisi where flag = '0' order by id2 desc ",
					null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					messagerecord = new MessageBean();
					messagerecord.setId(cursor.getString(0)); // id
					messagerecord.setId2(cursor.getString(1)); // id2
					messagerecord.setTitle(cursor.getString(2));
					messagerecord.setContent(cursor.getString(3));
					messagerecord.setTime(cursor.getString(4));
					messagerecord.setFlag(cursor.getString(5));
					list.add(messagerecord);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			// A query error yields an empty list.
			database.execSQL(createTableSql);
		}
		return list;
	}

	public ArrayList<MessageBean> getAllMessages() {
		MessageBean messagerecord = null;
		ArrayList<MessageBean> list = new ArrayList<MessageBean>();
		try {
			cursor = database.rawQuery("select * from messagetosqlitelisi order by id2 desc", null);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					messagerecord = new MessageBean();
					messagerecord.setId(cursor.getString(0)); // id
					messagerecord.setId2(cursor.getString(1)); // id2
					messagerecord.setTitle(cursor.getString(2));
					messagerecord.setContent(cursor.getString(3));
					messagerecord.setTime(cursor.getString(4));
					messagerecord.setFlag(cursor.getString(5));
					list.add(messagerecord);
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			database.execSQL(createTableSql);
		}
		return list;
	}

	public void clearMessages() {
		database.execSQL("delete from messagetosqlitelisi");
	}

	public int getUnreadCount() {
		cursor = database.rawQuery("select * from messagetosqlitelisi where flag = '0'", null);
		if (cursor != null) {
			return cursor.getCount();
		} else {
			return 0;
		}
	}

	public void markAsRead(String id) {
		database.beginTransaction();
		database.execSQL("update messagetosqlitelisi set flag = '1' where id2 = ?",
				new String[] { id });
		database.setTransactionSuccessful();
		database.endTransaction();
	}

	public void close() {
		if (cursor != null) {
			cursor.close();
		}
		if (database != null)
			database.close();
	}

}
