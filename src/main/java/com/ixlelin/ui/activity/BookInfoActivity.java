/*
 * Loads a book's details from the network, lists its chapters and routes a chosen chapter to the
 * reader, the purchase screen or the account screen. Each slow step is a loadAction and postAction
 * pair handed to UIUtils.runWithoutMessage: the first fills fields such as book, buyString or
 * alreadyOnShelf, the second reads them and updates the screen. Chapter text is kept as files
 * under PathConfig.getLibBookFilePath() + bid + "/" + cid, so nextChapterExist decides whether a
 * download is needed. putOnShelf adds a DbHelper row and fetches the cover and first chapter
 * ahead.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.ChapterInfo;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.UserConfig;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.image.loader.ImageDownloader;
import com.ixlelin.sqlite.DbHelper;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * A book's detail screen, opened with the "bid" extra. It reads a chapter or puts the book on the
 * shelf.
 */
public class BookInfoActivity extends Activity implements View.OnClickListener {

	/** chargeMode of the book info: 1 is sold by book, 2 by chapter, anything else is free. */
	private static final int CHARGE_BY_BOOK = 1;
	private static final int CHARGE_BY_CHAPTER = 2;

	/**
	 * Book id from the intent, read only by loadBookInfo.
	 */
	private String bid;
	/**
	 * Null until loading succeeds and set back to null when it fails; openChapter and putOnShelf
	 * check it.
	 */
	private BookInfo book;
	private Dialog progressDialog;
	private ImageView coverView;
	private TextView titleView;
	private TextView authorView;
	private TextView priceView;
	private TextView cateView;
	private TextView tagsView;
	private TextView introductionView;
	private LinearLayout chaptersView;

	/** Filled by fetchChapter: the purchase string of a fee chapter. */
	private String buyString;
	/**
	 * Written by putOnShelf's load action, read by its post action to pick the toast.
	 */
	private boolean alreadyOnShelf;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_info_layout);
		bid = getIntent().getStringExtra("bid");
		initView();
		// Created before loadBookInfo, which shows it at once.
		progressDialog = UiHelper.createProgressDialog(this, "正在加载", "");
		loadBookInfo();
	}

	private void initView() {
		TextView back = (TextView) findViewById(R.id.title_bar_left);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.app_name);

		coverView = (ImageView) findViewById(R.id.book_info_book_cover);
		titleView = (TextView) findViewById(R.id.book_info_book_title);
		authorView = (TextView) findViewById(R.id.book_info_book_author);
		priceView = (TextView) findViewById(R.id.book_info_book_price);
		cateView = (TextView) findViewById(R.id.book_info_book_cate);
		tagsView = (TextView) findViewById(R.id.book_info_tags);
		introductionView = (TextView) findViewById(R.id.book_info_introduction);
		chaptersView = (LinearLayout) findViewById(R.id.book_info_chapters_list);
		findViewById(R.id.book_info_read_bt).setOnClickListener(this);
		findViewById(R.id.book_info_putshelf_bt).setOnClickListener(this);
	}

	private void loadBookInfo() {
		progressDialog.show();
		Runnable loadAction = new Runnable() {
			@Override
			public void run() {
				// Assigned on the load side; the post action is the first to read it.
				book = NetworkDataProvider.getBookInfo(BookInfoActivity.this, bid);
			}
		};
		Runnable postAction = new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				// A parse that stopped early leaves the chapter list null.
				if (book == null || book.chapterList == null) {
					book = null;
					Toast.makeText(BookInfoActivity.this, "加载失败，请确认网络可用", Toast.LENGTH_SHORT).show();
					return;
				}
				showBookInfo();
			}
		};
		UIUtils.runWithoutMessage(this, loadAction, postAction);
	}

	private void showBookInfo() {
		// A new downloader each time; a null coverUrl leaves the default cover.
		new ImageDownloader(this).download(book.coverUrl, coverView);
		titleView.setText(book.bookname);
		authorView.setText(String.format(getString(R.string.book_info_author), book.getAuthorName()));
		// Both priced modes format the same bookPrice with different text.
		if (book.bookChargeMode == CHARGE_BY_BOOK) {
			priceView.setText(String.format(getString(R.string.book_info_price_by_book), book.bookPrice));
		} else if (book.bookChargeMode == CHARGE_BY_CHAPTER) {
			priceView.setText(String.format(getString(R.string.book_info_price_by_chapter), book.bookPrice));
		} else {
			priceView.setText(R.string.book_info_price_free);
		}
		cateView.setText(String.format(getString(R.string.book_info_cate), book.catName));
		tagsView.setText(String.format(getString(R.string.book_info_tags), book.tags));
		introductionView.setText(book.introduction);

		LayoutInflater inflater = LayoutInflater.from(this);
		chaptersView.removeAllViews();
		for (int i = 0; i < book.chapterList.size(); i++) {
			TextView row = (TextView) inflater.inflate(R.layout.bookinfo_chapter_listitem, chaptersView, false);
			row.setText(book.chapterList.get(i).chapterName);
			// A final copy per row so each listener opens its own chapter.
			final int position = i;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openChapter(position);
				}
			});
			chaptersView.addView(row);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left:
			finish();
			break;
		case R.id.book_info_read_bt:
			openChapter(0);
			break;
		case R.id.book_info_putshelf_bt:
			putOnShelf();
			break;
		}
	}

	/**
	 * Opens the chapter at position in the reader, downloading its text first when it is not on
	 * disk. The reader counts chapters from 1, so position 0 is index 1.
	 */
	private void openChapter(final int position) {
		// Also covers a tap before loading finished, while book is still null.
		if (book == null || position >= book.chapterList.size()) {
			Toast.makeText(this, "没有可阅读的章节", Toast.LENGTH_SHORT).show();
			return;
		}
		final String cid = book.chapterList.get(position).chapterID;
		final int index = position + 1;
		// A chapter already on disk opens without network or dialog.
		if (nextChapterExist(book.bid, cid)) {
			startReader(cid, index);
			return;
		}
		progressDialog.show();
		// One-element array so the load action can hand the code to the post action.
		final int[] result = new int[1];
		Runnable loadAction = new Runnable() {
			@Override
			public void run() {
				result[0] = fetchChapter(book.bid, cid);
			}
		};
		Runnable postAction = new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (result[0] > 0) {
					startReader(cid, index);
				} else if (result[0] == -2) {
					// A fee chapter: purchase with an account, sign in first without one.
					if (buyString != null && !TextUtils.isEmpty(UserConfig.userName)) {
						Intent intent = new Intent(BookInfoActivity.this, BookChapterToBuy.class);
						intent.putExtra("doBuyBookUrl", buyString);
						// This path plus cid is where nextChapterExist looks, so a bought chapter
						// is found the next time it is opened.
						intent.putExtra("path", PathConfig.getLibBookFilePath() + book.bid + "/");
						intent.putExtra("bookid", String.valueOf(book.bid));
						intent.putExtra("bookcid", cid);
						intent.putExtra("bookcidindex", index);
						intent.putExtra("bookname", book.bookname);
						startActivity(intent);
					} else {
						startActivity(new Intent(BookInfoActivity.this, MyAccountActivity.class));
					}
				} else {
					Toast.makeText(BookInfoActivity.this, "读取失败，请确认网络可用", Toast.LENGTH_SHORT).show();
				}
			}
		};
		UIUtils.runWithoutMessage(this, loadAction, postAction);
	}

	private void startReader(String cid, int index) {
		Intent intent = new Intent(this, BookReadActivity.class);
		intent.putExtra("bookid", String.valueOf(book.bid));
		intent.putExtra("bookcid", cid);
		intent.putExtra("bookcidindex", index);
		intent.putExtra("bookname", book.bookname);
		startActivity(intent);
	}

	/**
	 * Downloads a chapter and writes its text to PathConfig.getLibBookFilePath() + bid + "/" +
	 * cid. Runs on a worker thread. Returns 1 when the file is written, -2 for a fee chapter (its
	 * purchase string in buyString, null without an account) and -1 when nothing came back.
	 */
	private int fetchChapter(String bid, String cid) {
		String chapterString = null;
		try {
			// UserConfig.isChapterToBuy is read after this call returns and decides between
			// chapter text and purchase string.
			chapterString = UserConfig.getChapter(bid, cid);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (chapterString == null) {
			// Without an account a fee chapter comes back with no purchase string.
			if (UserConfig.isChapterToBuy) {
				buyString = null;
				return -2;
			}
			// No text and no fee flag gives -1.
			return -1;
		}
		if (UserConfig.isChapterToBuy) {
			// The returned string is the purchase message, kept for openChapter's post action.
			buyString = chapterString;
			return -2;
		}
		String path = PathConfig.getLibBookFilePath() + bid + "/";
		// The result of writeStrToFile decides between 1 and -1.
		if (PathConfig.writeStrToFile(htmlToText(chapterString), path, cid)) {
			return 1;
		}
		return -1;
	}

	/**
	 * Saves the book as a type 1 shelf row that opens at its first chapter, and fetches its cover
	 * and that chapter's text, so the shelf shows and opens it.
	 */
	private void putOnShelf() {
		if (book == null || book.chapterList.size() == 0) {
			Toast.makeText(this, "没有可阅读的章节", Toast.LENGTH_SHORT).show();
			return;
		}
		progressDialog.show();
		// Captured so the load action works on this book even if book changes meanwhile.
		final BookInfo shelfBook = book;
		Runnable loadAction = new Runnable() {
			@Override
			public void run() {
				// A helper of its own, opened and closed inside the load action.
				DbHelper db = new DbHelper(BookInfoActivity.this);
				// A bid already on the shelf as type 1 adds no second row.
				alreadyOnShelf = db.isExitsInDb(shelfBook.bid, DbHelper.TYPE_SHELF) >= 0;
				if (alreadyOnShelf) {
					db.close();
					return;
				}
				ChapterInfo first = shelfBook.chapterList.get(0);
				String coverDir = PathConfig.getBookCoverDirectory();
				// The name and bookmark "0" go in first; the other columns follow through update
				// on the new id.
				long id = db.insert(shelfBook.bookname, "0", DbHelper.TYPE_SHELF);
				ContentValues cv = new ContentValues();
				cv.put("bookbid", shelfBook.bid);
				// coverpath stores the cover directory; the same directory is passed to
				// downloadImage with the bid.
				cv.put("coverpath", coverDir);
				cv.put("author", shelfBook.getAuthorName());
				cv.put("bookcid", first.chapterID);
				// Chapter index 1 matches the reader's count from 1 for the first chapter.
				cv.put("seriesiD", 1);
				// A failed insert gives -1, and update then matches no row.
				db.update((int) id, cv);
				db.close();

				// Runs after the row is saved and the helper closed; the row stays whatever the
				// downloads return.
				NetworkDataProvider.downloadImage(shelfBook.coverUrl, coverDir, shelfBook.bid);
				// The result of fetchChapter is ignored; a fee chapter or failure leaves the shelf
				// row naming a chapter without a file.
				if (!nextChapterExist(shelfBook.bid, first.chapterID)) {
					fetchChapter(shelfBook.bid, first.chapterID);
				}
			}
		};
		Runnable postAction = new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (alreadyOnShelf) {
					Toast.makeText(BookInfoActivity.this, "本书已在书架上", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(BookInfoActivity.this, "已放入书架", Toast.LENGTH_SHORT).show();
				}
			}
		};
		UIUtils.runWithoutMessage(this, loadAction, postAction);
	}

	/**
	 * Tells whether the chapter's text file is already on disk.
	 */
	public static boolean nextChapterExist(String bid, String cid) {
		// Only existence is tested; an empty file also counts.
		return new File(PathConfig.getLibBookFilePath() + bid + "/" + cid).exists();
	}

	/**
	 * Turns a chapter's HTML into plain text; line breaks and closing paragraphs become "\n\r".
	 * The reader, the detail screen and the purchase screen all write chapters through this.
	 */
	public static String htmlToText(String chapterString) {
		// Every replaceAll takes a regex, but none of these patterns uses special characters, so
		// each replaces its literal text. The classed spans need their own calls since "<span>"
		// matches only the bare tag. BookPageFactory.openbook later folds each "\n\r" into one
		// line break.
		return chapterString.replaceAll("&nbsp;", " ")
				.replaceAll("<br/>", "\n\r")
				.replaceAll("<span>", "").replaceAll("</span>", "")
				.replaceAll("<p>", "").replaceAll("</p>", "\n\r")
				.replaceAll("<span class=\"f_mf\">", "")
				.replaceAll("<span class=\"f_xm\">", "")
				.replaceAll("&quot;", "\"");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
