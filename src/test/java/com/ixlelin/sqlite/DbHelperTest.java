/*
 * Tests DbHelper's shelf rows. A shelf book and a shelf-view book with the same bid stay apart and
 * survive close. The bookmark and font setup saved for a book come back for it. add inserts a row
 * and then sets its bookbid through update, because insert takes only the name, a value and the
 * type.
 */
package com.ixlelin.sqlite;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;

import com.ixlelin.HostSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf database's rules: the two row types, reopening after close, the saved bookmark. */
@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {

	private DbHelper db;

	@Before
	public void setUp() {
		HostSupport.prepare();
		db = new DbHelper(RuntimeEnvironment.getApplication());
	}

	private int add(String name, int type, String bid) {
		// insert returns a long row id, which is narrowed to the int that the other DbHelper calls
		// take.
		int id = (int) db.insert(name, "0", type);
		ContentValues cv = new ContentValues();
		cv.put("bookbid", bid);
		db.update(id, cv);
		return id;
	}

	@Test
	public void typesKeepShelfAndStripApartAndSurviveClose() {
		int shelf = add("星河剑歌", DbHelper.TYPE_SHELF, "1001");
		int strip = add("午夜档案", DbHelper.TYPE_SHELF_VIEW, "1001");
		// The queries after close must reopen the database and read the rows back.
		db.close();
		assertEquals(shelf, db.isExitsInDb("1001", DbHelper.TYPE_SHELF));
		assertEquals(strip, db.isExitsInDb("1001", DbHelper.TYPE_SHELF_VIEW));
		assertEquals(-1, db.isExitsInDb("1002", DbHelper.TYPE_SHELF));
		assertEquals(2, db.getAllShelfBookInfo().size());
		// Two entries come back for one shelf row, and the second carries id -100 instead of a row
		// id.
		assertEquals(-100, db.getAllShelfBookInfo().get(1).id);
		assertEquals("午夜档案", db.getShelfViewBookInfo().get(0).bookname);
	}

	@Test
	public void savedBookmarkAndSetupComeBackForTheBookReadLast() {
		int first = add("甲.txt", DbHelper.TYPE_SHELF, null);
		int second = add("乙.txt", DbHelper.TYPE_SHELF, null);
		assertEquals(null, db.getSetupInfo(first));
		db.updateSetup(first, "24", "0", "0");
		ContentValues cv = new ContentValues();
		cv.put("sort_id", 1);
		db.update(first, cv);
		// The same ContentValues is reused, and put replaces sort_id, so second is written with
		// sort_id 0 together with the bookmark.
		cv.put("sort_id", 0);
		cv.put("bookmark", "1234");
		db.update(second, cv);
		db.updateSetup(second, "28", "0", "0");
		// A later updateSetup replaces the earlier one, so fontsize reads back 36, not 28.
		db.updateSetup(second, "36", "0", "0");
		db.close();

		assertEquals(1234, db.getBookInfo(second).bookmark);
		assertEquals(36, db.getSetupInfo(second).fontsize);
		Cursor mark = db.select();
		assertEquals(2, mark.getCount());
		mark.moveToLast();
		assertEquals("36", mark.getString(1));
		assertEquals("1234", mark.getString(2));
		mark.close();
	}
}
