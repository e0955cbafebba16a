/*
 * SQLite store of the bookshelf: one books table of rows tagged by type and one setup table keyed
 * by the same id. Rows are added by insert with a bare name and bookmark, then filled with
 * ContentValues through update; readers map rows to BookInfo through readBook. The id of a book
 * row is also its setup row's id, which delete and select rely on.
 */
package com.ixlelin.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixlelin.data.BookInfo;
import com.ixlelin.data.SetupInfo;

import java.util.ArrayList;

/**
 * Keeps the books of the shelf and a reading setup per book. Every method asks the helper for its
 * database, so a helper that was closed opens it again.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "books.db";
	/**
	 * Raising this runs onUpgrade on existing installs, which drops both tables.
	 */
	private static final int DB_VERSION = 1;
	private static final String TABLE_BOOKS = "books";
	private static final String TABLE_SETUP = "setup";

	/** type 1: a book on the shelf; type 2: a book of the shelf strip. */
	public static final int TYPE_SHELF = 1;
	public static final int TYPE_SHELF_VIEW = 2;

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// bookmark is TEXT though it is read as an int; seriesiD holds the chapter index and
		// bookcid the chapter id.
		db.execSQL("CREATE TABLE " + TABLE_BOOKS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "filename TEXT, bookmark TEXT, sort_id INTEGER, type INTEGER, bookbid TEXT, "
				+ "bookcid TEXT, seriesiD INTEGER, coverpath TEXT, author TEXT)");
		// id here is a books id, not autoincremented.
		db.execSQL("CREATE TABLE " + TABLE_SETUP + " (id INTEGER PRIMARY KEY, "
				+ "fontsize TEXT, columnspace TEXT, rowspace TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade keeps no data: shelf and setups are recreated empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BOOKS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_SETUP);
		onCreate(db);
	}

	/**
	 * The shelf books (type 1) by sort_id, then the "add book" placeholder with id -100.
	 */
	public ArrayList<BookInfo> getAllShelfBookInfo() {
		ArrayList<BookInfo> books = getBooksOfType(TYPE_SHELF);
		BookInfo add = new BookInfo();
		// Always appended last, after the real books; it has no row in the table.
		add.id = -100;
		add.bookname = "";
		books.add(add);
		return books;
	}

	/**
	 * The books saved for the shelf strip (type 2).
	 */
	public ArrayList<BookInfo> getShelfViewBookInfo() {
		return getBooksOfType(TYPE_SHELF_VIEW);
	}

	private ArrayList<BookInfo> getBooksOfType(int type) {
		ArrayList<BookInfo> books = new ArrayList<BookInfo>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_BOOKS, null, "type=?",
				new String[] { String.valueOf(type) }, null, null, "sort_id, id");
		try {
			while (cursor.moveToNext()) {
				books.add(readBook(cursor));
			}
		} finally {
			cursor.close();
		}
		return books;
	}

	private BookInfo readBook(Cursor cursor) {
		BookInfo book = new BookInfo();
		// Each column is looked up by name, so the column order of the schema does not matter.
		book.id = cursor.getInt(cursor.getColumnIndex("id"));
		book.bookname = cursor.getString(cursor.getColumnIndex("filename"));
		// bookmark is kept as text; SQLite turns it into the number.
		book.bookmark = cursor.getInt(cursor.getColumnIndex("bookmark"));
		book.bid = cursor.getString(cursor.getColumnIndex("bookbid"));
		book.currentChapterID = cursor.getString(cursor.getColumnIndex("bookcid"));
		book.currentChapterIndex = cursor.getInt(cursor.getColumnIndex("seriesiD"));
		book.coverPath = cursor.getString(cursor.getColumnIndex("coverpath"));
		book.author = cursor.getString(cursor.getColumnIndex("author"));
		return book;
	}

	/**
	 * The id of the row of this type with the book id bid, or -1.
	 */
	public int isExitsInDb(String bid, int type) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_BOOKS, new String[] { "id" }, "bookbid=? AND type=?",
				new String[] { String.valueOf(bid), String.valueOf(type) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		} finally {
			cursor.close();
		}
		return -1;
	}

	/**
	 * Adds a book after the others (sort_id one past the largest) and returns its id.
	 */
	public long insert(String name, String bookmark, int type) {
		SQLiteDatabase db = getWritableDatabase();
		int sortId = 0;
		// MAX spans rows of every type, so shelf and strip books share one sequence.
		Cursor cursor = db.rawQuery("SELECT MAX(sort_id) FROM " + TABLE_BOOKS, null);
		try {
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				// A largest value of 4 gives 5; an empty table gives NULL, and sortId stays 0.
				sortId = cursor.getInt(0) + 1;
			}
		} finally {
			cursor.close();
		}
		ContentValues cv = new ContentValues();
		cv.put("filename", name);
		cv.put("bookmark", bookmark);
		cv.put("type", type);
		cv.put("sort_id", sortId);
		// SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
		return db.insert(TABLE_BOOKS, null, cv);
	}

	public void update(int id, ContentValues cv) {
		SQLiteDatabase db = getWritableDatabase();
		// Only the columns in cv change; an id with no row changes nothing.
		db.update(TABLE_BOOKS, cv, "id=?", new String[] { String.valueOf(id) });
	}

	/**
	 * Removes the book and its setup.
	 */
	public void delete(int id) {
		SQLiteDatabase db = getWritableDatabase();
		String[] args = new String[] { String.valueOf(id) };
		db.delete(TABLE_BOOKS, "id=?", args);
		// The setup row shares the book's id, so both go together.
		db.delete(TABLE_SETUP, "id=?", args);
	}

	/**
	 * The book with this id, or null when there is no such row.
	 */
	public BookInfo getBookInfo(int id) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.query(TABLE_BOOKS, null, "id=?",
				new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				return readBook(cursor);
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * The setup saved for this book, or null when none was saved yet.
	 */
	public SetupInfo getSetupInfo(int id) {
		SQLiteDatabase db = getReadableDatabase();
		// Columns are read by position in this projection's order.
		Cursor cursor = db.query(TABLE_SETUP, new String[] { "id", "fontsize", "columnspace", "rowspace" },
				"id=?", new String[] { String.valueOf(id) }, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				SetupInfo setup = new SetupInfo();
				setup.id = cursor.getInt(0);
				// The TEXT values are read back as ints, which SQLite converts.
				setup.fontsize = cursor.getInt(1);
				setup.columnspace = cursor.getInt(2);
				setup.rowspace = cursor.getInt(3);
				return setup;
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	/**
	 * Saves the setup of the book, adding its row the first time.
	 */
	public void updateSetup(int id, String fontsize, String columnspace, String rowspace) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		cv.put("fontsize", fontsize);
		cv.put("columnspace", columnspace);
		cv.put("rowspace", rowspace);
		// CONFLICT_REPLACE turns a second save for the same id into a replacement of the row.
		db.insertWithOnConflict(TABLE_SETUP, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * One row per book with a setup: column 0 the book id, 1 the font size, 2 the bookmark. The
	 * book read last (sort_id 0 after the shelf opened it) is the last row.
	 */
	public Cursor select() {
		SQLiteDatabase db = getReadableDatabase();
		// The cursor is returned open; the caller must close it. Books without a setup row are
		// left out by the join.
		return db.rawQuery("SELECT s.id, s.fontsize, b.bookmark FROM " + TABLE_SETUP + " s JOIN "
				+ TABLE_BOOKS + " b ON s.id = b.id ORDER BY b.sort_id DESC, b.id DESC", null);
	}
}
