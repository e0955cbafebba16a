/*
 * Tests that each NetworkDataProvider fetch turns StoreServer's data into the objects the screens
 * use. This covers recommended and banner lists, notices, paged category lists, search,
 * categories, book details and chapters, hot and monthly lists, keywords and a cover download. A
 * second test shows that while the server is down the fetches give null or false instead of
 * throwing.
 */
package com.ixlelin.http.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixlelin.HostSupport;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.data.RecommendBookList;
import com.ixlelin.data.SearchBooks;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import store.StoreServer;

/** Every store API fetch, parsed as the screens get it. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDataProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		HostSupport.prepare();
	}

	/**
	 * Keeps the books' order, so whole lists can be compared with assertArrayEquals.
	 */
	private static String[] bids(BookInfo[] books) {
		String[] out = new String[books.length];
		for (int i = 0; i < books.length; i++) {
			out[i] = books[i].bid;
		}
		return out;
	}

	@Test
	public void everyFetchGetsTheStoreData() throws Exception {
		assertArrayEquals(new String[] {"1002", "1029", "1037"}, bids(NetworkDataProvider.getShelfRecommendBookList()));
		assertArrayEquals(new String[] {"1001", "1024", "1033"}, bids(NetworkDataProvider.getBannerList(context)));
		assertEquals("1001", NetworkDataProvider.getAlarmContent().get(0).bid);
		assertTrue(NetworkDataProvider.getAlarmContent().get(1).url.endsWith("/i/notice.html"));
		assertEquals("1024", NetworkDataProvider.getMarketAlarmContent().get(0).bid);

		// category 101 has 23 books: the third page holds three, the fourth none
		ArrayList<BookInfo> page = NetworkDataProvider.getBookList(context, "101", 2, 10);
		// The page index counts from 0: with 10 per page, index 2 covers books 21 to 30, and only
		// 21 to 23 exist.
		assertEquals(3, page.size());
		assertEquals("1021", page.get(0).bid);
		assertTrue(NetworkDataProvider.getBookList(context, "101", 3, 10).isEmpty());

		// SearchActivity sends the keyword URL-encoded
		SearchBooks found = NetworkDataProvider.getSearchBookList(context, URLEncoder.encode("神", "UTF-8"), 1);
		// total counts every match, while list holds only the page asked for.
		assertEquals(12, found.total);
		assertEquals(2, found.list.size());

		assertEquals("101", NetworkDataProvider.getStoreBookList(context).subcates.get(0).cates.get(0).cateId);
		RecommendBookList recommend = NetworkDataProvider.getRecommendBookList(context, 1);
		assertEquals("玄幻", recommend.cateName);
		assertTrue(recommend.subCate.get(0).subCateList.size() >= 4);

		BookInfo book = NetworkDataProvider.getBookInfo(context, "1001");
		assertEquals("星河剑歌", book.bookname);
		assertEquals(45, book.chapterList.size());
		assertEquals("1", book.chapterList.get(10).feeStatus);
		// Page indexes count from 0 here too: index 2 at 20 per page starts with the 41st chapter.
		assertEquals(41, NetworkDataProvider.getBookChaptersList(context, "1001", 2, 20).get(0).seriesID);

		assertEquals(10, NetworkDataProvider.getHotBookList(context).bookList.size());
		ArrayList<FreeBookList> monthly = NetworkDataProvider.getMonthlyBookList(context);
		assertEquals("201", monthly.get(0).cateID);
		assertEquals(5, monthly.get(0).subCateList.size());
		assertEquals("1001", NetworkDataProvider.getSearchKeyWord(context).keybooks[0].bid);

		File dir = context.getCacheDir();
		// The folder is passed with its trailing slash, and the file comes out as the given name
		// plus ".png" inside it.
		assertTrue(NetworkDataProvider.downloadImage(book.coverUrl, dir.getPath() + "/", "1001"));
		byte[] png = Files.readAllBytes(new File(dir, "1001.png").toPath());
		// Bytes 1 to 3 of every PNG file are the ASCII letters "PNG", after a leading 0x89 byte.
		assertEquals("PNG", new String(png, 1, 3, "US-ASCII"));
	}

	@Test
	public void aServerThatIsDownGivesNothing() {
		// The cover URL is read while the server is still up, so the later download fails at the
		// server rather than for lack of a URL.
		String cover = NetworkDataProvider.getBookInfo(context, "1001").coverUrl;
		StoreServer.setAvailable(false);
		// Every fetch absorbs the failure: lists and details give null and the download gives
		// false.
		assertNull(NetworkDataProvider.getBookList(context, "101", 0, 10));
		assertNull(NetworkDataProvider.getBookInfo(context, "1001"));
		assertFalse(NetworkDataProvider.downloadImage(cover, context.getCacheDir().getPath() + "/", "1001"));
	}
}
