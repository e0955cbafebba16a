/*
 * Fetches bookstore data by building a URL from the HttpBookUrl.API constants, getting the JSON
 * text through HttpUtils.callAPI, and handing it to the matching LibBookListParaser method. When
 * the response is null or empty, a fetch method returns null without parsing, so callers must
 * handle null. The Context parameters are accepted but not used in the code shown. downloadImage
 * works on its own: it makes a plain Apache HttpClient GET and saves the response body to a PNG
 * file.
 */
package com.ixlelin.http.json;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ixlelin.data.AlarmItem;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.CategoryBookList;
import com.ixlelin.data.ChapterInfo;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.data.RankingBookList;
import com.ixlelin.data.RecommendBookList;
import com.ixlelin.data.SearchBooks;
import com.ixlelin.data.SearchKeyWord;
import com.ixlelin.http.json.data.LibBookListParaser;
import com.ixlelin.http.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkDataProvider {

	
	public static BookInfo[] getShelfRecommendBookList(){
		// SHELF_RECOMMEND has no format specifiers, so format returns the constant unchanged.
		String url = String.format(HttpBookUrl.API.SHELF_RECOMMEND);
		String jsonStr = HttpUtils.callAPI(url);

		if (!TextUtils.isEmpty(jsonStr)) {
			// Reuses the banner parser, so shelf recommendations come back as the same BookInfo
			// array shape as getBannerList.
			return LibBookListParaser.parseJsonBannerBookList(jsonStr);
		}
		return null;
	}
	
	public static ArrayList<AlarmItem> getAlarmContent(){
		String url = String.format(HttpBookUrl.API.ALARM_CONTENT);
		String jsonStr = HttpUtils.callAPI(url);

		if (!TextUtils.isEmpty(jsonStr)) {
			// Both alarm methods share this parser; only the endpoint differs.
			return LibBookListParaser.parseJsonAlarmContent(jsonStr);
		}
		return null;
	}
	
	public static ArrayList<AlarmItem> getMarketAlarmContent(){
		String url = String.format(HttpBookUrl.API.ALARM_CONTENT_MARKET);
		String jsonStr = HttpUtils.callAPI(url);

		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonAlarmContent(jsonStr);
		}
		return null;
	}

	public static ArrayList<BookInfo> getBookList(Context context, String cid,
			int pi, int count) {// 获取书籍列表
		// Arguments must follow the template order cid, pi, count, for example cid "12", pi 1,
		// count 20 gives "...get-book-list?cid=12&pi=1&count=20".
		String url = String.format(HttpBookUrl.API.BOOKS_LIST, cid, pi, count);
		String jsonStr = HttpUtils.callAPI(url);

		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonBookList(jsonStr);
		}
		return null;
	}

	public static SearchBooks getSearchBookList(Context context, String kw,
			int pi) {// 获取搜索书籍列表
		// Fills kw, then page index pi, into the search template.
		String url = String.format(HttpBookUrl.API.SEARCH_BOOKS_LIST, kw, pi);
		Log.i("zlf", "   ..... url :" + url);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonSearchBookList(jsonStr);
		}
		return null;
	}

	public static CategoryBookList getStoreBookList(Context context) {
		String url = String.format(HttpBookUrl.API.CATE_STORE_LIST);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {

			return LibBookListParaser.parseJsonMarketCategory(jsonStr);
		}
		return null;
	}

	public static RecommendBookList getRecommendBookList(Context context, int page) {
		// page fills the c= parameter of the recommend template.
		String url = String.format(HttpBookUrl.API.CATE_RECOMMEND_LIST, page);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			// page goes to the parser as well as into the URL.
			return LibBookListParaser.parseJsonRecommendBookList(jsonStr, page);
		}
		return null;
	}
	
	public static BookInfo[] getBannerList(Context context) {
		String url = String.format(HttpBookUrl.API.CATE_BANNER_LIST);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonBannerBookList(jsonStr);
		}
		return null;
	}

	public static BookInfo getBookInfo(Context context, String bid) {

		// The bid query is built by concatenation because BOOK_INFO has no placeholder.
		String url = String.format(HttpBookUrl.API.BOOK_INFO + "?bid=" + bid);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsongetBookInfo(jsonStr);
		}
		return null;
	}

	public static RankingBookList getHotBookList(Context context) {
		String url = String.format(HttpBookUrl.API.RANKING_STORE_LIST);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonHotBookList(jsonStr);
		}
		return null;
	}

	

	public static ArrayList<FreeBookList> getMonthlyBookList(Context context) {
		String url = String.format(HttpBookUrl.API.FREE_STORE_LIST);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
						// Returns a list of FreeBookList groups rather than flat BookInfo items.
						return LibBookListParaser.parseJsonMonthlyBookList(jsonStr);
		}
		return null;
	}

	public static ArrayList<ChapterInfo> getBookChaptersList(Context context,
			String bid, int pi, int count) {// 获取章节列表
		// Order is bid, pi, count, matching the CHAPTER_LIST template.
		String url = String
				.format(HttpBookUrl.API.CHAPTER_LIST, bid, pi, count);
		String jsonStr = HttpUtils.callAPI(url);

		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonBookChapters(jsonStr);
		}
		return null;
	}
	
	public static SearchKeyWord getSearchKeyWord(Context context) {// 获取搜索关键词列表
		String url = String.format(HttpBookUrl.API.SEARCH_HOT);
		String jsonStr = HttpUtils.callAPI(url);
		if (!TextUtils.isEmpty(jsonStr)) {
			return LibBookListParaser.parseJsonSearchKeyWord(jsonStr);
		}
		return null;
	}
	/**
	 * Downloads url into coverPath + coverName + ".png" and returns true only when the server
	 * answers 200 and the whole body has been written and flushed; returns false on a null url, a
	 * non-200 status or any exception.
	 */
	public static boolean downloadImage(String url, String coverPath,
			String coverName) {
		boolean isSuccess = false;
		File pathFile = new File(coverPath); // 取得下载路径, 例如: /sdcard/download/
		if (url == null || pathFile == null) {
			return isSuccess;
		}
		// Plain string concatenation, so coverPath must end with a separator, for example
		// "/sdcard/download/" + "b1" gives "/sdcard/download/b1.png".
		File imageFile = new File(coverPath + coverName + ".png");
		HttpGet httpGet = null;
		FileOutputStream fos = null;
		InputStream is = null;
		try {
			httpGet = new HttpGet(url);
			HttpParams httpParameters = new BasicHttpParams();
			// Values are milliseconds: 5 s to connect, then 10 s at most between reads.
			int timeoutConnection = 5000;
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			int timeoutSocket = 10000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			// A new client is created for each call, so nothing is pooled or shared between
			// downloads.
			BasicHttpResponse response = (BasicHttpResponse) httpClient
					.execute(httpGet);
			HttpEntity entity = response.getEntity();
			int responseCode = response.getStatusLine().getStatusCode();
			// When the status is not 200, the output file is never opened, so no file is created.
			if (HttpStatus.SC_OK != responseCode) {
				isSuccess = false;
			} else {
				is = entity.getContent();
				fos = new FileOutputStream(imageFile);
				// Copies in 4 KB chunks until read returns -1 at the end of the stream.
				byte[] buffer = new byte[4 * 1024];
				int readcount = 0;
				do {
					readcount = is.read(buffer);
					if (readcount == -1) {
						break;
					}
					fos.write(buffer, 0, readcount);
				} while (true);
				fos.flush();
				isSuccess = true;
			}
		} catch (Exception e) {
			// Any failure, including timeouts and I/O errors, ends up here.
			isSuccess = false;
		} finally {
			// 关闭流，网络连接等
			try {

				// The file stream is closed first, then the input stream, then the request is
				// aborted to release the connection. Errors while closing are swallowed, so they
				// never change the returned result.
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
				if (httpGet != null)
					httpGet.abort();

			} catch (Exception ex) {
			}
		}
		return isSuccess;
	}
}
