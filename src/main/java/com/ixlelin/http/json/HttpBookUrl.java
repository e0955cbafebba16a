/*
 * Holds the server endpoint strings used to build request URLs. Most are complete URLs, while some
 * are templates with %s and %d placeholders that callers fill in with String.format. Every
 * constant starts with the shared base address.
 */
package com.ixlelin.http.json;

public class HttpBookUrl {
	public final static class API {
		public static final String URL_ADD = "http://api.bookstore.example/i/";
		public static final String SEARCH_BOOKS_LIST = URL_ADD
				+ "search?kw=%s&pi=%d";// 获取搜索书籍列表
		public static final String BOOKS_LIST = URL_ADD
				+ "store/get-book-list?cid=%s&pi=%d&count=%d";// 获取列表图书
		public static final String BOOK_INFO = URL_ADD
				+ "store/get-book-detail";// 获取书详情
		public static final String CHAPTER_LIST = URL_ADD
				+ "store/get-chapter-list?bid=%s&pi=%d&count=%d";// 获取章节列表
		public static final String CHAPTER_INFO = URL_ADD
				+ "store/get-chapter-list";// 获取章节信息
		public static final String FREE_STORE_LIST = URL_ADD
				+ "store/free";// 获取包月书籍
		public static final String RANKING_STORE_LIST = URL_ADD
				+ "store/new-top";// 获取排行榜
		public static final String CATE_RECOMMEND_LIST = URL_ADD
				+ "store/new-recommend?c=%d";// 获取分类中的头部推荐列表
		public static final String CATE_STORE_LIST = URL_ADD
				+ "store/new-cat";//获取包月，限免，排行以外的分类列表
		public static final String CATE_BANNER_LIST = URL_ADD
				+ "store/banner";//获取书城banner	
		public static final String SEARCH_HOT = URL_ADD
				+ "search-recommend";//获取搜索热词
		public static final String SHELF_RECOMMEND = URL_ADD
				+ "store/shelf-recommend";//获取书架推荐
		public static final String ALARM_CONTENT = URL_ADD
				+ "store/broadcast";//获取首页消息内容
		public static final String ALARM_CONTENT_MARKET = URL_ADD
				+ "store/broadcast?p=2";//获取书城消息内容
	}

}
