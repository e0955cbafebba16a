/*
 * Turns JSON response strings into the app's book data objects: banner books, book lists, search
 * results, category trees, recommendation pages, rankings, book details with chapters, monthly
 * lists, chapter lists and search keywords. Each static method parses the string with org.json,
 * walks a fixed key layout, copies fields into new data objects and returns them. The methods
 * share no state, so they can be called in any order. Each one catches JSONException and prints
 * its stack trace, then returns null, a default object or a partly filled result, depending on the
 * method.
 */
package com.ixlelin.http.json.data;

import android.util.Log;

import com.ixlelin.data.AlarmItem;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.CateIdName;
import com.ixlelin.data.CategoryBookList;
import com.ixlelin.data.ChapterInfo;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.data.RankingBookList;
import com.ixlelin.data.RecommendBookList;
import com.ixlelin.data.SearchBooks;
import com.ixlelin.data.SearchKeyWord;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LibBookListParaser extends JsonParaser<ArrayList<BookInfo>> {
	/**
	 * Reads the top-level "data" array and returns a three-slot array. If the parse fails
	 * anywhere, it returns null and drops the entries already read, because the return inside the
	 * try is skipped.
	 */
	public static BookInfo[] parseJsonBannerBookList(
			String strResult) {
		BookInfo[] bookBanner = new BookInfo[3];

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonBook = (JSONObject) jsonArray.opt(i);
				BookInfo book = new BookInfo();
				book.bid = jsonBook.getString("bid");
				book.bookname = jsonBook.getString("name");
				book.coverUrl = jsonBook.getString("cover_url");

				// If "data" holds fewer than three entries, the remaining slots stay null, so
				// callers must check each slot. For example, two entries give [book, book, null].
				bookBanner[i] = book;

				// the banner holds at most three books
				if (i >= bookBanner.length - 1) {
					break;
				}
			}

			return bookBanner;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
	
	public static ArrayList<AlarmItem> parseJsonAlarmContent(String strResult) {
		// This stays null if the string or the "data" array fails to parse, and null is what is
		// returned in that case.
		ArrayList<AlarmItem> alarmItems = null; 
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			alarmItems = new ArrayList<AlarmItem>(jsonArray.length());
			
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonAlarm = (JSONObject) jsonArray.opt(i);
				AlarmItem item = new AlarmItem();
				// Missing keys do not throw here: type defaults to 1, bid and url to null, and
				// name to an empty string. A malformed entry therefore still yields an item.
				item.type = jsonAlarm.optInt("type", 1);
				item.bid = jsonAlarm.optString("bid", null);
				item.name = jsonAlarm.optString("name", "");
				item.url = jsonAlarm.optString("url", null);
				// If the parse fails after some items were added, the catch falls through to the
				// final return, and the caller gets the partial list.
				alarmItems.add(item);
			}
			return alarmItems;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return alarmItems;
	}

	/**
	 * Never returns null. If a book lacks any of the seven keys, getString throws, and the list
	 * holds only the books before that entry.
	 */
	public static ArrayList<BookInfo> parseJsonBookList(String strResult) {
		ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonBook = (JSONObject) jsonArray.opt(i);
				BookInfo book = new BookInfo();
				book.bid = jsonBook.getString("bid");
				book.bookname = jsonBook.getString("name");
				book.bookVipPrice = jsonBook.getString("vip_price");
				book.coverUrl = jsonBook.getString("cover_url");
				book.status = jsonBook.getString("status");
				book.author = jsonBook.getString("author");
				book.introduction = jsonBook.getString("introduction");

				bookList.add(book);
			}

			return bookList;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return bookList;
	}

	/**
	 * Unlike the other list parsers, this one reads "total" and "list" from the top level instead
	 * of a "data" array.
	 */
	public static SearchBooks parseJsonSearchBookList(String strResult) {
		ArrayList<BookInfo> bookList = new ArrayList<BookInfo>();
		SearchBooks searchBooks = new SearchBooks();
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			searchBooks.total = jsonObject.getInt("total");
			Log.i("zlf", "   .....  :" + searchBooks.total);
			JSONArray jsonArray = jsonObject.getJSONArray("list");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonBook = (JSONObject) jsonArray.opt(i);
				BookInfo book = new BookInfo();
				book.bid = jsonBook.getString("bid");
				book.bookname = jsonBook.getString("name");
				book.coverUrl = jsonBook.getString("cover_url");
				book.author = jsonBook.getString("author");
				book.introduction = jsonBook.getString("introduction");

				bookList.add(book);
			}
			searchBooks.list = bookList;
			return searchBooks;
		} catch (JSONException e) {
			e.printStackTrace();
			// On any failure the caller gets a non-null SearchBooks with a null list and a total
			// of 0, so it should check list before using it.
			searchBooks.list = null;
			searchBooks.total = 0;
			return searchBooks;
		}
	}

	/**
	 * Builds a two-level tree. Each "data" entry becomes a subcategory named by its "cat_name",
	 * and that entry's "sub_cats" array supplies its id and name pairs.
	 */
	public static CategoryBookList parseJsonMarketCategory(String strResult) {
		CategoryBookList bookList = new CategoryBookList();
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			int cateSize = jsonArray.length();
			for (int j = 0; j < cateSize; j++) {
				CategoryBookList.SubCategory subCategory = bookList.getSubCategory();
				JSONObject jsonCategory = (JSONObject) jsonArray.opt(j);
				subCategory.subCateName = jsonCategory.getString("cat_name");
				JSONArray jsonSubCats = jsonCategory.getJSONArray("sub_cats");
				for (int k = 0; k < jsonSubCats.length(); k++) {
					CateIdName cateIdName = new CateIdName();
					JSONObject jsonSubCate = (JSONObject)jsonSubCats.opt(k);
					cateIdName.cateName = jsonSubCate.getString("cat_name");
					cateIdName.cateId = jsonSubCate.getString("cat_id");
					subCategory.cates.add(cateIdName);
				}
				
				// A subcategory is added only after all of its children parse. A failure
				// mid-category drops that category, and the method returns the ones already added.
				bookList.subcates.add(subCategory);
			}
			
			return bookList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return bookList;
	}

	/**
	 * Parses only one top-level category, the one at index page of "data". Note that its children
	 * come from "sub_cat", not "sub_cats". A page of 0 reads the first entry.
	 */
	public static RecommendBookList parseJsonRecommendBookList(String strResult, int page) {
		Log.i("zlf", "...parseJsonRecommendBookList....." + "page" + page);
		RecommendBookList bookList = null;
		try {
			bookList = new RecommendBookList();
			
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			JSONObject jsonObjectCate = (JSONObject) jsonArray.opt(page);
			bookList.cateName = jsonObjectCate.getString("cat_name");
			JSONArray jsonArrayCate = jsonObjectCate.getJSONArray("sub_cat");
			int subCateCount = jsonArrayCate.length();

			for (int k = 0; k < subCateCount; k++) {
				FreeBookList subBookList = new FreeBookList();
				JSONObject jsonObjectSubCate = (JSONObject) jsonArrayCate
						.opt(k);
				subBookList.cateName = jsonObjectSubCate.getString("cat_name");
				subBookList.cateID = jsonObjectSubCate.getString("cat_id");
				JSONArray jsonArrayBook = jsonObjectSubCate
						.getJSONArray("books");

				int countBook = jsonArrayBook.length();
				Log.i("zlf", "...parseJsonRecommendBookList....."
						+ "countBook" + countBook);
				for (int j = 0; j < countBook; j++) {
					JSONObject jsonObjectBook = (JSONObject) jsonArrayBook
							.opt(j);
					BookInfo book = new BookInfo();
					book.bid = jsonObjectBook.getString("bid");
					book.bookname = jsonObjectBook.getString("name");
					book.coverUrl = jsonObjectBook.getString("cover_url");
					book.status = jsonObjectBook.getString("status");
					book.author = jsonObjectBook.getString("author");
					book.introduction = jsonObjectBook
							.getString("introduction");

					subBookList.subCateList.add(book);
				}

				// Each child category is a FreeBookList whose books come from its own "books"
				// array. A JSONException anywhere discards everything and returns null.
				bookList.subCate.add(subBookList);
			}

			return bookList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		
	}
	
	/**
	 * Expects a "bookInfo" object and a "chapters" array side by side at the top level. The result
	 * is never null: on failure, the caller gets the book with only the fields set before the
	 * error.
	 */
	public static BookInfo parseJsongetBookInfo(String strResult) {
		BookInfo book = new BookInfo();
		try {
			JSONObject jsonObjectTop = new JSONObject(strResult);
			JSONObject jsonObject = jsonObjectTop.getJSONObject("bookInfo");
			book.bid = jsonObject.getString("bid");
			book.bookname = jsonObject.getString("name");
			book.bookVipPrice = jsonObject.getString("vip_price");
			book.coverUrl = jsonObject.getString("cover_url");
			book.status = jsonObject.getString("status");
			book.author = jsonObject.getString("author");
			book.tags = jsonObject.getString("tags");
			book.isContinue = jsonObject.getInt("isContinue");
			book.isComplete = jsonObject.getInt("isComplete");
			book.bookChargeMode = jsonObject.getInt("chargeMode");
			book.bookPrice = jsonObject.getDouble("fee");
			book.introduction = jsonObject.getString("introduction");
			book.catName = jsonObject.getString("catName");
			
			// The string is parsed again here because "chapters" sits on the top-level object, not
			// inside "bookInfo".
			jsonObject =  new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("chapters");
			
			// If the book fields throw first, chapterList is never assigned, so callers cannot
			// assume it exists.
			book.chapterList = new ArrayList<ChapterInfo>();
			
			int countChapter = jsonArray.length();
			for (int i = 0; i < countChapter; i++) {
				ChapterInfo chapter = new ChapterInfo();
				JSONObject jsonChapter = (JSONObject)jsonArray.opt(i);
				// Chapter fields use optString, so a missing chapter key does not throw and does
				// not discard the book.
				chapter.chapterID = jsonChapter.optString("chapterID");
				chapter.chapterName = jsonChapter.optString("chapterName");
				chapter.wordCount = jsonChapter.optString("wordCount");
				chapter.volumeName = jsonChapter.optString("volumeName");
				chapter.feeStatus = jsonChapter.optString("feeStatus");
				
				book.chapterList.add(chapter);
			}

			return book;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return book;
	}
	
	/**
	 * Reads two arrays under "data": "top" for ranked books and "cat_list" for category names and
	 * ids. Any JSONException returns null.
	 */
	public static RankingBookList parseJsonHotBookList(String strResult) {
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONObject jsonObjectData = jsonObject.getJSONObject("data");
			RankingBookList list = new RankingBookList();
			JSONArray jsonArrayTop = jsonObjectData.getJSONArray("top");
			int bookCount = jsonArrayTop.length();
			// The list comes from getBookInfos with the entry count; books are then appended with
			// add.
			list.bookList = list.getBookInfos(bookCount);
			for (int i = 0; i < bookCount; i++) {
				JSONObject jsonObjectBook = (JSONObject) jsonArrayTop.opt(i);
				BookInfo bookInfo = new BookInfo();
				bookInfo.bid = jsonObjectBook.getString("bid");
				bookInfo.bookname = jsonObjectBook.getString("name");
				// The ranking feed carries the price under "price", while the detail and monthly
				// parsers read "fee".
				bookInfo.bookPrice = jsonObjectBook.getDouble("price");
				bookInfo.bookVipPrice = jsonObjectBook.getString("vip_price");
				bookInfo.coverUrl = jsonObjectBook.getString("cover_url");
				bookInfo.status = jsonObjectBook.getString("status");
				bookInfo.author = jsonObjectBook.getString("author");
				bookInfo.introduction = jsonObjectBook
						.getString("introduction");

				list.bookList.add(bookInfo);
			}

			JSONArray jsonArrayCateList = jsonObjectData
					.getJSONArray("cat_list");
			int cateCount = jsonArrayCateList.length();
			// The loop below writes into slots 0 to cateCount-1, so the array returned by
			// getSubCates must have at least that many non-null elements.
			list.subCateList = list.getSubCates(cateCount);
			for (int j = 0; j < cateCount; j++) {
				JSONObject jsonObjectCate = (JSONObject) jsonArrayCateList
						.opt(j);
				list.subCateList[j].catName = jsonObjectCate
						.getString("cat_name");
				list.subCateList[j].catId = jsonObjectCate.getString("cat_id");
			}

			return list;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}
	
	/**
	 * Each "data" entry is a category with its own "books" array, and each book also needs tags,
	 * isContinue, isComplete, chargeMode and fee. One bad book makes the whole call return null,
	 * not a partial list.
	 */
	public static ArrayList<FreeBookList> parseJsonMonthlyBookList(String strResult) {
		ArrayList<FreeBookList> catebookList = new ArrayList<FreeBookList>();
		FreeBookList freeBookList = null;

		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			int cateCount = jsonArray.length();
			for (int i = 0; i < cateCount; i++) {
				freeBookList = new FreeBookList();
				JSONObject jsonCategory = (JSONObject) jsonArray.opt(i);
				freeBookList.cateName = jsonCategory.getString("cat_name");
				freeBookList.cateID = jsonCategory.getString("cat_id");
				JSONArray jsonBooks = jsonCategory.getJSONArray("books");
				int subSize = jsonBooks.length();
				for (int j = 0; j < subSize; j++) {
					JSONObject jsonObjectBook = (JSONObject) jsonBooks.opt(j);
					BookInfo book = new BookInfo();
					book.bid = jsonObjectBook.getString("bid");
					book.bookname = jsonObjectBook.getString("name");
					book.bookVipPrice = jsonObjectBook.getString("vip_price");
					book.coverUrl = jsonObjectBook.getString("cover_url");
					book.status = jsonObjectBook.getString("status");
					book.author = jsonObjectBook.getString("author");
					book.tags = jsonObjectBook.getString("tags");
					book.isContinue = jsonObjectBook.getInt("isContinue");
					book.isComplete = jsonObjectBook.getInt("isComplete");
					book.bookChargeMode = jsonObjectBook.getInt("chargeMode");
					book.bookPrice = jsonObjectBook.getDouble("fee");
					book.introduction = jsonObjectBook
							.getString("introduction");
					freeBookList.subCateList.add(book);
				}
				catebookList.add(freeBookList);
			}
			return catebookList;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Chapter fields are optional: seriesID falls back to 0 when absent. Only a failure to parse
	 * the string or find "data" returns null.
	 */
	public static ArrayList<ChapterInfo> parseJsonBookChapters(
			String strResult) {
		ArrayList<ChapterInfo> bookChapterLists = new ArrayList<ChapterInfo>();
		try {
			JSONObject jsonObject = new JSONObject(strResult);
			JSONArray jsonArray = jsonObject.getJSONArray("data");
			int chapterCount = jsonArray.length();
			for (int i = 0; i < chapterCount; i++) {
				JSONObject jsonChapter = (JSONObject) jsonArray.opt(i);
				ChapterInfo chapterInfo = new ChapterInfo();
				chapterInfo.seriesID = jsonChapter.optInt("seriesID");
				chapterInfo.chapterID = jsonChapter.optString("chapterID");
				chapterInfo.chapterName = jsonChapter.optString("chapterName");
				chapterInfo.wordCount = jsonChapter.optString("wordCount");
				chapterInfo.volumeName = jsonChapter.optString("volumeName");
				chapterInfo.feeStatus = jsonChapter.optString("feeStatus");
				bookChapterLists.add(chapterInfo);
			}
			return bookChapterLists;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Always returns a SearchKeyWord; on failure it holds whatever was filled before the error.
	 */
	public static SearchKeyWord parseJsonSearchKeyWord(String strResult){
		SearchKeyWord searchKeyWord = new SearchKeyWord();

		try {
			JSONObject jsonObjectData = new JSONObject(strResult);
			JSONObject jsonObject = jsonObjectData.getJSONObject("data");
			JSONArray jsonArrayKeyWord = jsonObject.getJSONArray("keywords");

			int countWord = jsonArrayKeyWord.length();

			// Copies at most 15 keyword names, so keywords must have at least 15 slots. For
			// example, 20 keywords give 15 copies, and 4 give 4.
			for (int i = 0; i < (countWord < 15 ? countWord : 15); i++) {
				JSONObject jsonObjectKeyWord = (JSONObject) jsonArrayKeyWord
						.opt(i);
				searchKeyWord.keywords[i] = jsonObjectKeyWord.optString("name");
			}

			JSONArray jsonArrayKeyBook = jsonObject.getJSONArray("books");
			
			int countBook = jsonArrayKeyBook.length();
			// A new five-slot array is made each call. With three books, slots 3 and 4 stay null.
			searchKeyWord.keybooks = new BookInfo[5];
			
			for (int i = 0; i < (countBook < 5? countBook : 5); i++) {
				BookInfo info = new BookInfo();
				JSONObject jsonObjectKeyBook = (JSONObject) jsonArrayKeyBook.opt(i);
				info.bookname = jsonObjectKeyBook.optString("name");
				// The book id here comes from "book_id", not "bid" as in the other parsers.
				info.bid = jsonObjectKeyBook.optString("book_id");
				searchKeyWord.keybooks[i] = info;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return searchKeyWord;
	}

	/**
	 * Always returns null; the static methods above do the parsing.
	 */
	@Override
	public ArrayList<BookInfo> jsonToObject(String json) {
		return null;
	}

	private static void getJSONArray(String json){

	}

}
