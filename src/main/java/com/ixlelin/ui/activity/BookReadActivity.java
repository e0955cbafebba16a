/*
 * Shows a book page by page in full screen: a BookPageFactory lays out text from a book file and
 * draws it into two screen-sized bitmaps, and a SlidePageWidget animates between them. The book
 * comes either from a saved database record, which is a whole local file or a library chapter, or
 * from intent extras that name a library chapter. Chapter listings are fetched twenty at a time
 * and merged into chapterAllList by series index. Turning past either end of a chapter calls
 * openChapter, which reopens a cached chapter file or downloads it, and mDownloadHandler then
 * reopens the book and may fetch the next listing page. Font size and day or night mode go to
 * preferences, and saved books also store their reading offset when the reader is left.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.BookPageFactory;
import com.ixlelin.data.ChapterInfo;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.SetupInfo;
import com.ixlelin.data.UserConfig;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.sqlite.DbHelper;
import com.ixlelin.ui.util.CommonUtils;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;
import com.ixlelin.ui.view.SlidePageWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;

/**
 * Serves as the widget's page-turn listener through nextPage and prePage, and handles view clicks
 * and chapter-list taps itself.
 */
public class BookReadActivity extends Activity implements View.OnClickListener,
		SlidePageWidget.PageWidgetWillChangedListenter, AdapterView.OnItemClickListener {
	private static Boolean isExit = false;
	private static Boolean hasTask = false;

	/**
	 * Replaced in onCreate by height / 30 - 8, for example 1140 / 30 - 8 = 30 on a 1140-pixel-high
	 * display, and used only as the fallback when no text size preference is stored.
	 */
	private static int defaultSize = 28;
	private SlidePageWidget mPageWidget;
	/**
	 * The widget animates from mCurPageBitmap, the page before a turn, to mNextPageBitmap, the
	 * page after it; each canvas below draws into the bitmap of the same name.
	 */
	private Bitmap mCurPageBitmap, mNextPageBitmap;
	private Canvas mCurPageCanvas, mNextPageCanvas;
	private BookPageFactory pagefactory;
	private ListView chaptersListView;
	private ChapterAdapter chapterAdapter;
	private int width;
	private int height;
	private Button prePage;
	private Button nextPage;
	/**
	 * Current font size, changed in steps of 2 by the font buttons and passed to the factory
	 * through setFontSize.
	 */
	private int whichSize = 30;
	private TextView back;
	private View headerView;
	private View footView;
	private View backShelf;
	/**
	 * Static, so its value outlives this activity instance; onCreate resets it to false, and
	 * showMenu flips it together with the header and footer visibility.
	 */
	public static boolean isShownemu = false;
	private TextView menuReadMode;
	private TextView menuFontSizeUp;
	private TextView menuFontSizeDown;
	private TextView textCurrentProgress;
	private SeekBar seekBar;
	private TextView showChapterView;
	private View bookChapterView;
	private int txtProgress = 0;
	private Dialog progressDialog;
	private int upOrDown;

	/**
	 * Codes for mHandler: OPENMARK restores a stored offset, SAVEMARK writes one, and TEXTSET
	 * changes the page background.
	 */
	public static final int OPENMARK = 0;
	public static final int SAVEMARK = 1;
	public static final int TEXTSET = 2;
	/**
	 * Directory prefix for whole-file books; openBook appends the book name to it.
	 */
	private String bookPath = PathConfig.getReaderBookFilePath();
	private BookInfo book = null;
	private SetupInfo setup = null;
	private boolean pageWidgetDown = false;
	private MotionEvent eventDown = null;
	/**
	 * True only when the activity was opened from a saved database record; only then does
	 * addBookMark send SAVEMARK.
	 */
	private boolean isSaveMark = false;
	/**
	 * True when a saved record has a negative chapter index; the whole file at bookPath plus the
	 * book name is then read instead of one chapter file.
	 */
	private boolean isSDBook = false;
	/**
	 * Series index of the chapter being shown. openChapter moves it to the target before the
	 * download finishes, and failure codes put it back from tempIndex.
	 */
	private int mChapterCurrentIndex;
	/**
	 * Zero-based listing page of 20 chapters that was last requested.
	 */
	private int mChapterCurrentPage = 0;
	/**
	 * Entries of the listing page currently shown in chaptersListView.
	 */
	private ArrayList<ChapterInfo> bookChapterShowList = new ArrayList<ChapterInfo>();
	/**
	 * Every fetched chapter keyed by seriesID. Entries are added or overwritten and never removed,
	 * so earlier pages stay available for chapter turns.
	 */
	private HashMap<Integer, ChapterInfo> chapterAllList = new HashMap<Integer, ChapterInfo>();

	Timer tExit = new Timer();
	/**
	 * Clears isExit and sets hasTask when run; the timer that would run it is cancelled in
	 * onDestroy.
	 */
	TimerTask task = new TimerTask() {
		@Override
		public void run() {
			isExit = false;
			hasTask = true;
		}
	};
	private Cursor mCursor;

	/**
	 * Views must be bound before openBook runs, because openBook uses mPageWidget and
	 * menuReadMode. The bitmaps and factory need the display size, and the chapter listing and
	 * seek bar are set up only after the book is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.book_reader);
		initView();
		isShownemu = false;
		Display display = getWindowManager().getDefaultDisplay();
		width = display.getWidth();
		height = display.getHeight();

		defaultSize = height / 30 - 8;
		// A stored text size preference wins; defaultSize applies only when none is stored.
		SetupInfo.READ_TEXT_SIZE = UserConfig.getIntPreference(SetupInfo.READ_TEXT_SIZE_STR, defaultSize, this);
		whichSize = SetupInfo.READ_TEXT_SIZE;
		SetupInfo.DAY_MODE_OR_NIGHT = UserConfig.getIntPreference(SetupInfo.DAY_MODE_OR_NIGHT_STR, 0, this);

		// Each ARGB_8888 bitmap uses 4 bytes per pixel, so a 480 x 800 display costs 1,536,000
		// bytes per bitmap.
		mCurPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mNextPageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		mCurPageCanvas = new Canvas(mCurPageBitmap);
		mNextPageCanvas = new Canvas(mNextPageBitmap);
		// openBook replaces this factory with a new one; this instance is the one in use only
		// until then.
		pagefactory = new BookPageFactory(this, width, height);
		mPageWidget.setPageWidget(width, height);
		Intent intent = getIntent();
		isSaveMark = intent.getBooleanExtra("isSaveMark", false);
		if (isSaveMark) {
			String bookid = intent.getStringExtra("bookid");
			db = new DbHelper(this);
			try {
				// The "id" extra is the numeric database row, while "bookid" names the folder that
				// holds the chapter files.
				book = db.getBookInfo(Integer.parseInt(intent.getStringExtra("id")));
				if (book == null) {
					finish();
					return;
				}
				setup = db.getSetupInfo(book.getBookId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A non-negative chapter index marks a library chapter, whose file path is the library
			// directory, the book id and the chapter id.
			if (book.currentChapterIndex >= 0) {
				mChapterCurrentIndex = book.currentChapterIndex;
				isSDBook = false;
				book.currentChapterPath = PathConfig.getLibBookFilePath() + bookid + "/" + book.currentChapterID;
			} else {
				isSDBook = true;
			}

		} else {
			// Without a saved record, everything comes from extras, and the chapter index defaults
			// to 1 when "bookcidindex" is missing.
			isSDBook = false;
			book = new BookInfo();
			String bookid = intent.getStringExtra("bookid");
			book.bid = bookid;
			String bookcid = intent.getStringExtra("bookcid");
			book.currentChapterID = bookcid;
			book.currentChapterIndex = mChapterCurrentIndex = intent.getIntExtra("bookcidindex", 1);
			book.bookname = intent.getStringExtra("bookname");
			book.currentChapterPath = PathConfig.getLibBookFilePath() + bookid + "/" + bookcid;
		}
		openBook(isSDBook);
		// The chapter list is fetched 20 entries per page and indices count from 1, so index 45
		// falls on page (45 - 1) / 20 = 2.
		mChapterCurrentPage = (book.currentChapterIndex - 1) / 20;
		downLoadBookChapter(mChapterCurrentPage);
		setSeekBar();
		progressDialog = UiHelper.createProgressDialog(this, "", "");
		// Mode 0 means day colours and 2 means night colours; any other stored value leaves the
		// factory's own colours in place.
		if (SetupInfo.DAY_MODE_OR_NIGHT == 0) {
			menuReadMode.setText(R.string.mode_night);
			Drawable nightMode = getResources().getDrawable(R.drawable.night_mode);
			menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
			pagefactory.setReadMode(SetupInfo.COLOR_DAY_BG, SetupInfo.COLOR_DAY_TEXTCOLOR);
		} else if (SetupInfo.DAY_MODE_OR_NIGHT == 2) {
			menuReadMode.setText(R.string.mode_day);
			Drawable nightMode = getResources().getDrawable(R.drawable.day_mode);
			menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
			pagefactory.setReadMode(SetupInfo.COLOR_NIGHT_BG, SetupInfo.COLOR_NIGHT_TEXTCOLOR);
		}
		// Passing the same bitmap twice makes the widget show the drawn page without a turn.
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
		mPageWidget.invalidate();
	}

	/**
	 * Builds a new factory on each call, so layout state from the previous chapter is dropped. A
	 * failed open shows a toast and finishes the activity. Otherwise the text is positioned at the
	 * bookmark, which is forced to 0 unless a saved record with setup data exists; whole-file
	 * books always start at 0.
	 */
	private void openBook(boolean isSDBook) {
		if (book != null) {
			pagefactory = new BookPageFactory(this, width, height);
			pagefactory.setFileName(book.bookname);
			if (!(isSDBook ? pagefactory.openbook(bookPath + book.bookname) : pagefactory.openbook(book.currentChapterPath))) {
				Toast.makeText(this, "打开失败", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			if (book.bookmark >= 0) {
				if (!isSaveMark || setup == null) {
					setup = new SetupInfo();
					book.bookmark = 0;
				}
				pagefactory.setFontSize(whichSize);
				if (!isSDBook) {
					pagefactory.setBeginPos(book.bookmark);
				} else {
					pagefactory.setBeginPos(0);
				}
				try {
					// Each repositioning path in this class sets the begin offset and then calls
					// prePage before drawing.
					pagefactory.prePage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
				mPageWidget.postInvalidate();
				// The database opened for the saved record is closed once its offset has been
				// applied.
				if (db != null) {
					db.close();
				}
			} else {
				mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			}
			mPageWidget.setPageWidgetWillChangedListenter(this);
			mPageWidget.setOnClickListener(this);
		} else {
			finish();
		}
		// Colours are applied again because the factory built above starts without the chosen read
		// mode.
		if (SetupInfo.DAY_MODE_OR_NIGHT == 0) {
			menuReadMode.setText(R.string.mode_night);
			Drawable nightMode = getResources().getDrawable(R.drawable.night_mode);
			menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
			pagefactory.setReadMode(SetupInfo.COLOR_DAY_BG, SetupInfo.COLOR_DAY_TEXTCOLOR);
		} else if (SetupInfo.DAY_MODE_OR_NIGHT == 2) {
			menuReadMode.setText(R.string.mode_day);
			Drawable nightMode = getResources().getDrawable(R.drawable.day_mode);
			menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
			pagefactory.setReadMode(SetupInfo.COLOR_NIGHT_BG, SetupInfo.COLOR_NIGHT_TEXTCOLOR);
		}
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.invalidate();
	}

	/**
	 * Pressing the menu key toggles the reader's own header and footer as well as preparing the
	 * system menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		showMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the reader views and registers this activity as the listener for each button and for
	 * the chapter list.
	 */
	private void initView() {
		mPageWidget = (SlidePageWidget) findViewById(R.id.reader_content_view);
		headerView = findViewById(R.id.reader_head_view);
		footView = findViewById(R.id.reader_foot_view);
		backShelf = findViewById(R.id.back_shelf);
		seekBar = (SeekBar) findViewById(R.id.read_progress_bar);
		showChapterView = (TextView) findViewById(R.id.book_reader_chapter);
		menuReadMode = (TextView) findViewById(R.id.book_reader_mode);
		menuFontSizeUp = (TextView) findViewById(R.id.book_reader_font_fizeup);
		menuFontSizeDown = (TextView) findViewById(R.id.book_reader_font_fizedown);
		menuReadMode.setOnClickListener(this);
		menuFontSizeUp.setOnClickListener(this);
		menuFontSizeDown.setOnClickListener(this);
		chaptersListView = (ListView) findViewById(R.id.book_read_chapters_list);
		// A cache colour hint of 0 is transparent, so the list keeps its background while
		// scrolling.
		chaptersListView.setCacheColorHint(0);
		bookChapterView = findViewById(R.id.book_read_chapters_view);
		back = (TextView) findViewById(R.id.title_bar_left);
		back.setText(R.string.back);
		back.setVisibility(TextView.VISIBLE);
		TextView title = (TextView) findViewById(R.id.title_bar_title);
		title.setText(R.string.book_chapters);
		title.setVisibility(TextView.VISIBLE);
		prePage = (Button) findViewById(R.id.pre_page);
		nextPage = (Button) findViewById(R.id.next_page);
		headerView.setOnClickListener(this);
		footView.setOnClickListener(this);
		backShelf.setOnClickListener(this);
		showChapterView.setOnClickListener(this);
		back.setOnClickListener(this);
		prePage.setOnClickListener(this);
		nextPage.setOnClickListener(this);
		chaptersListView.setOnItemClickListener(this);
	}

	/**
	 * The seek bar works in percent of the factory's text buffer; textCurrentProgress is bound
	 * here, and showMenu uses it later.
	 */
	private void setSeekBar() {
		textCurrentProgress = (TextView) findViewById(R.id.read_progress_bar_text);
		txtProgress = pagefactory.getCurProgress();
		seekBar.setProgress(txtProgress);
		textCurrentProgress.setText(txtProgress + "%");
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progressBar = seekBar.getProgress();
				int bufLen = pagefactory.getBufLen();
				// For example, a 200,000-character buffer dragged to 25 gives offset 50,000; a
				// progress of 0 uses offset 1.
				int pos = bufLen * progressBar / 100;
				if (progressBar == 0) {
					pos = 1;
				}
				pagefactory.setBeginPos(pos);
				try {
					pagefactory.prePage();
				} catch (IOException e) {
					e.printStackTrace();
				}
				pagefactory.onDraw(mCurPageCanvas);
				// Both slots get the same bitmap, so the new position appears at once without a
				// turn animation.
				mPageWidget.setBitmaps(mCurPageBitmap, mCurPageBitmap);
				mPageWidget.postInvalidate();
			}

			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			// While the thumb is dragged only the label changes; the text moves on release in
			// onStopTrackingTouch.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					textCurrentProgress.setText(progress + "%");
				}
			}
		});
	}

	/**
	 * Opening the menu refreshes the progress bar and label from the factory, so they match the
	 * current page.
	 */
	public void showMenu() {
		if (isShownemu) {
			isShownemu = false;
			headerView.setVisibility(View.GONE);
			footView.setVisibility(View.GONE);
		} else {
			isShownemu = true;
			headerView.setVisibility(View.VISIBLE);
			footView.setVisibility(View.VISIBLE);
			txtProgress = pagefactory.getCurProgress();
			seekBar.setProgress(txtProgress);
			textCurrentProgress.setText(txtProgress + "%");
		}
	}

	/**
	 * Re-lays the text from the start of the page being read, so a size change does not jump to
	 * another place. The size is saved to preferences afterwards.
	 */
	private void setFontSize(int size) {
		whichSize = size;
		pagefactory.setFontSize(size);
		pagefactory.setBeginPos(pagefactory.getCurPostionBeg());
		try {
			pagefactory.nextPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		pagefactory.onDraw(mNextPageCanvas);
		mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
		mPageWidget.invalidate();
		SetupInfo.READ_TEXT_SIZE = whichSize;
		UserConfig.saveReadPreference(this);
	}

	/**
	 * Back with the menu open closes the chapter panel and the menu; otherwise the position is
	 * saved and the activity finishes. The method returns false for every key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isShownemu) {
				bookChapterView.setVisibility(View.GONE);
				showMenu();
			} else {
				addBookMark();
				finish();
			}
		}
		return false;
	}

	/**
	 * arg1 carries the font size and arg2 the current text offset. The message goes through
	 * mHandler's queue, so it is handled after the current callback returns, including after
	 * finish.
	 */
	public void addBookMark() {
		if (isSaveMark) {
			Message msg = new Message();
			msg.what = SAVEMARK;
			msg.arg1 = whichSize;
			msg.arg2 = pagefactory.getCurPostion();
			mHandler.sendMessage(msg);
		}
		UserConfig.saveReadPreference(this);
	}

	private DbHelper db;

	/**
	 * OPENMARK restores an offset from db.select, SAVEMARK writes the offset and font size, and
	 * TEXTSET redraws with a new background.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case OPENMARK:
					try {
						mCursor = db.select();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The last row is used; column 2 holds the offset.
					if (mCursor.getCount() > 0) { // 有保存的书签信息
						mCursor.moveToPosition(mCursor.getCount() - 1);
						String pos = mCursor.getString(2);
						pagefactory.setBeginPos(Integer.valueOf(pos));
						try {
							pagefactory.prePage();
						} catch (IOException e) {
							e.printStackTrace();
						}
						pagefactory.onDraw(mNextPageCanvas);
						mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
						mPageWidget.invalidate();
						db.close();
					}
					break;
				case SAVEMARK:
					try {
						ContentValues cv = new ContentValues();
						cv.put("filename", book.bookname);
						cv.put("bookmark", String.valueOf(msg.arg2));
						ChapterInfo chapter = chapterAllList.get(book.currentChapterIndex);
						if (!isSDBook && chapter != null) {
							// Library chapters also store the chapter id and index. A chapter is
							// opened only from chapterAllList, so when the list has not loaded the
							// chapter is still the saved one and they stay as they are.
							cv.put("bookcid", chapter.chapterID);
							cv.put("seriesiD", book.currentChapterIndex);
						}
						// The book row is updated by book.id with the file name and offset, and
						// the setup row gets the font size plus two "0" values.
						db.update(book.id, cv);
						db.updateSetup(book.id, String.valueOf(msg.arg1), "0", "0");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (db != null) {
						db.close();
					}
					break;
				case TEXTSET:
					// arg1 selects the background that the factory switches to before the current
					// page is redrawn.
					pagefactory.changBackGround(msg.arg1);
					pagefactory.onDraw(mCurPageCanvas);
					mPageWidget.postInvalidate();
					break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Dispatches by identity against the bound views; a click on a view not listed here does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		if (v == backShelf) {
			addBookMark();
			finish();
		} else if (v == menuReadMode) {
			// Mode 2 switches to 0 and any other value switches to 2, so an unknown stored mode
			// turns into night mode on the first tap.
			if (SetupInfo.DAY_MODE_OR_NIGHT == 2) {
				menuReadMode.setText(R.string.mode_night);
				Drawable nightMode = getResources().getDrawable(R.drawable.night_mode);
				menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
				SetupInfo.DAY_MODE_OR_NIGHT = 0;
				pagefactory.setReadMode(SetupInfo.COLOR_DAY_BG, SetupInfo.COLOR_DAY_TEXTCOLOR);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
				mPageWidget.invalidate();
			} else {
				menuReadMode.setText(R.string.mode_day);
				Drawable nightMode = getResources().getDrawable(R.drawable.day_mode);
				menuReadMode.setCompoundDrawablesWithIntrinsicBounds(null, nightMode, null, null);
				SetupInfo.DAY_MODE_OR_NIGHT = 2;
				pagefactory.setReadMode(SetupInfo.COLOR_NIGHT_BG, SetupInfo.COLOR_NIGHT_TEXTCOLOR);
				pagefactory.onDraw(mNextPageCanvas);
				mPageWidget.setBitmaps(mNextPageBitmap, mNextPageBitmap);
				mPageWidget.invalidate();
			}
			UserConfig.saveReadPreference(this);
		} else if (v == menuFontSizeUp) {
			// There is no upper limit here; each tap adds 2.
			whichSize += 2;
			setFontSize(whichSize);
		} else if (v == menuFontSizeDown) {
			// The size stays positive.
			whichSize = Math.max(2, whichSize - 2);
			setFontSize(whichSize);
		} else if (v == showChapterView) {
			// Opens the panel on the listing page that holds the current chapter, for example
			// index 21 gives (21 - 1) / 20 = 1.
			mChapterCurrentPage = (book.currentChapterIndex - 1) / 20;
			downLoadBookChapter(mChapterCurrentPage);
			// Slides the panel in from one parent width to the left over 500 ms.
			TranslateAnimation myAnimation_Translate = new TranslateAnimation(
					Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,
					0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
					0.0f);
			myAnimation_Translate.setDuration(500);
			myAnimation_Translate.setInterpolator(AnimationUtils.loadInterpolator(
					this, android.R.anim.accelerate_decelerate_interpolator));
			bookChapterView.startAnimation(myAnimation_Translate);
			bookChapterView.setVisibility(View.VISIBLE);
		} else if (v == back) {
			if (isShownemu) {
				showMenu();
			}
			bookChapterView.setVisibility(View.GONE);
		} else if (v == prePage) {
			mChapterCurrentPage--;
			if (mChapterCurrentPage <= 0) {
				mChapterCurrentPage = 0;
			}
			progressDialog.show();
			downLoadBookChapter(mChapterCurrentPage);
		} else if (v == nextPage) {
			progressDialog.show();
			// There is no upper limit; an empty result keeps the old lists, and postAction reports
			// failure only when the shown list is empty.
			mChapterCurrentPage++;
			downLoadBookChapter(mChapterCurrentPage);
		}
	}
	
	/**
	 * Returns false for an index below 1 or one not yet in chapterAllList, the latter with a
	 * toast. A true result means loading has started: a cached file is reported straight to
	 * mDownloadHandler with code 2, and a missing one is downloaded after tempIndex keeps the old
	 * index.
	 */
	private boolean openChapter(int index) {
		if (index > 0) {
			ChapterInfo chapterInfo = chapterAllList.get(index);
			if (chapterInfo == null) {
				Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
				return false;
			}
			String nextChapterId = chapterInfo.chapterID;
			if (BookInfoActivity.nextChapterExist(book.bid, nextChapterId)) {
				book.currentChapterIndex = mChapterCurrentIndex = index;
				mDownloadHandler.sendEmptyMessage(2);
			} else {
				progressDialog.show();
				tempIndex = mChapterCurrentIndex;
				book.currentChapterIndex = mChapterCurrentIndex = index;
				downloadNextChapter(mDownloadHandler, book.bid, nextChapterId);
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * loadAction fetches one listing page of 20 chapters and publishes it through runOnUiThread,
	 * and postAction creates or refreshes the adapter and dismisses the progress dialog.
	 * UIUtils.runWithoutMessage receives both.
	 */
	public void downLoadBookChapter(final int chapterPageIndex) {
		Runnable loadAction = new Runnable() {
			@Override
			public void run() {
				final ArrayList<ChapterInfo> chapterList = NetworkDataProvider.getBookChaptersList(
						BookReadActivity.this, book.bid, chapterPageIndex, 20);
				// The list view and chapter turns read both lists on the UI thread, so they change
				// there, before postAction runs.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null or empty result leaves both lists as they were.
						if (chapterList != null && chapterList.size() > 0) {
							bookChapterShowList.clear();
							bookChapterShowList.addAll(chapterList);

							for (ChapterInfo chapterInfo : chapterList) {
								// Keyed by seriesID, so fetching the same page again overwrites
								// entries instead of duplicating them.
								chapterAllList.put(chapterInfo.seriesID, chapterInfo);
							}
						}
					}
				});
			}
		};
		Runnable postAction = new Runnable() {
			@Override
			public void run() {
				if (bookChapterShowList.size() > 0) {
					if (chapterAdapter == null) {
						chapterAdapter = new ChapterAdapter();
						chaptersListView.setAdapter(chapterAdapter);
					} else {
						chapterAdapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(BookReadActivity.this, "目录加载失败", Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			}
		};
		UIUtils.runWithoutMessage(this, loadAction, postAction);
	}

	/**
	 * Builds a new TextView for each row, ignoring convertView, and colours the row of the current
	 * chapter orange.
	 */
	class ChapterAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return bookChapterShowList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null; onItemClick reads bookChapterShowList directly instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = new TextView(BookReadActivity.this);
			text.setTextSize(18);
			text.setPadding(40, 20, 0, 20);
			text.setTextColor(0xff333333);
			text.setText(bookChapterShowList.get(position).chapterName);
			if (book.currentChapterIndex == bookChapterShowList.get(position).seriesID) {
				text.setTextColor(getResources().getColor(R.color.text_orange));
			}
			return text;
		}
	}

	private int tempIndex;

	/**
	 * Maps the row to its chapter's seriesID; when openChapter refuses it, a toast is shown.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = bookChapterShowList.get(position).seriesID;
		if (!openChapter(index)) {
			Toast.makeText(BookReadActivity.this, "第一页", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Codes above 0 mean the chapter file is ready: 1 after a download and 2 for a cached file. 0
	 * re-syncs the index, -1 is a failed download, and -2 means the purchase screen was opened.
	 */
	private Handler mDownloadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			/** 成功 */
			if (msg.what > 0) {
				// The chapter reopens at bookmark 0, that is from its start, and the chapter panel
				// and menu close.
				book.currentChapterIndex = mChapterCurrentIndex;
				/** 获取当前章节号 */
				String cid = chapterAllList.get(book.currentChapterIndex).chapterID;
				book.currentChapterPath = PathConfig.getLibBookFilePath() + book.bid + "/" + cid;
				book.bookmark = 0;
				openBook(false);
				bookChapterView.setVisibility(View.GONE);
				if (isShownemu) {
					showMenu();
				}
			} else if (msg.what == 0) {
				mChapterCurrentIndex = book.currentChapterIndex;
			} else if (msg.what == -1) {
				// On -1 the previous index is restored. With a network connection
				// MyAccountActivity opens and the method returns before prefetching; without one a
				// toast is shown and the prefetch still runs.
				book.currentChapterIndex = mChapterCurrentIndex = tempIndex;
				if (CommonUtils.isNetworkConnected(BookReadActivity.this)) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					startActivity(new Intent(BookReadActivity.this, MyAccountActivity.class));
					return;
				} else {
					Toast.makeText(BookReadActivity.this,
							"读取失败，请确认网络可用", Toast.LENGTH_SHORT).show();
				}
			} else if (msg.what == -2) {
				// The purchase activity has already been started by downloadNextChapter, so only
				// the index is restored.
				book.currentChapterIndex = mChapterCurrentIndex = tempIndex;
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				return;
			}
			// Prefetch: if the chapter five ahead is not yet in chapterAllList, fetch the listing
			// page that holds it. For example, at index 38 a missing entry for 43 requests page
			// (43 - 1) / 20 = 2.
			int prefetchChapterIndex = mChapterCurrentIndex + 5;
			ChapterInfo chapterInfo = chapterAllList.get(prefetchChapterIndex);
			if (chapterInfo == null) {
				mChapterCurrentPage = (prefetchChapterIndex - 1) / 20;
				downLoadBookChapter(mChapterCurrentPage);
			}
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	};
	int page = 0;
	int lastpage = 0;

	/**
	 * Runs on a new thread and sends one result code to mhander. The code starts at -1, becomes 1
	 * when the converted text is written to path plus cid, and becomes -2 when a purchase screen
	 * is launched for a logged-in user.
	 */
	public void downloadNextChapter(final Handler mhander, final String bid,
			final String cid) {
		final String path = PathConfig.getLibBookFilePath() + bid + "/";
		Runnable loadAction = new Runnable() {
			public void run() {
				int what = -1;
				String chapterString = null;
				try {
					chapterString = UserConfig.getChapter(bid, cid);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (chapterString != null) {
					if (!UserConfig.isChapterToBuy) {
						// The chapter text is converted from HTML before it is written to the
						// chapter file.
						String str = BookInfoActivity.htmlToText(chapterString);
						if (PathConfig.writeStrToFile(str, path, cid)) {
							what = 1;
						}
					} else {
						if (!TextUtils.isEmpty(UserConfig.userName)) {
							if (UserConfig.isChapterToBuy) {
								Intent intent = new Intent(BookReadActivity.this,
										BookChapterToBuy.class);
								intent.putExtra("doBuyBookUrl", chapterString);
								intent.putExtra("path", path);
								intent.putExtra("bookid", String.valueOf(bid));
								intent.putExtra("bookcid", cid);
								// openChapter has already set the book's index to the requested
								// chapter, so the purchase screen receives the target index.
								intent.putExtra("bookcidindex",
										book.currentChapterIndex);
								intent.putExtra("bookname", book.bookname);
								startActivity(intent);
								what = -2;
							}
						}
					}
				}
				mhander.sendEmptyMessage(what);
			}
		};
		new Thread(loadAction).start();
	}

	/**
	 * The current page is drawn into mCurPageCanvas before advancing, so the widget animates from
	 * it. At the chapter's end the next series index is requested through openChapter.
	 */
	@Override
	public int nextPage() {
		if (isShownemu) {
			showMenu();
		}
		pagefactory.onDraw(mCurPageCanvas);
		try {
			pagefactory.nextPage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returns TYPE_NEXTCHAPTER when the next chapter has started loading, TYPE_NOCONTENT when
		// there is none to open, and TYPE_NORMAL for an ordinary page turn.
		if (pagefactory.islastPage()) {
			if (openChapter(mChapterCurrentIndex + 1)) {
				return TYPE_NEXTCHAPTER;
			}
			return TYPE_NOCONTENT;
		} else {
			pagefactory.onDraw(mNextPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
			mPageWidget.invalidate();
			return TYPE_NORMAL;
		}
	}

	/**
	 * Mirrors nextPage: at the chapter's first page the previous series index is requested.
	 */
	@Override
	public int prePage() {
		if (isShownemu) {
			showMenu();
		}
		pagefactory.onDraw(mCurPageCanvas);
		try {
			pagefactory.prePage();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (pagefactory.isfirstPage()) {
			// A negative index is clamped to 0. openChapter rejects anything below 1, so from
			// chapter 0 or 1 this returns TYPE_NOCONTENT.
			if (mChapterCurrentIndex < 0) {
				book.currentChapterIndex = mChapterCurrentIndex = 0;
			}
			if (openChapter(mChapterCurrentIndex - 1)) {
				return TYPE_NEXTCHAPTER;
			} else {
				return TYPE_NOCONTENT;
			}
		} else {
			pagefactory.onDraw(mNextPageCanvas);
			mPageWidget.setBitmaps(mCurPageBitmap, mNextPageBitmap);
		}
		return TYPE_NORMAL;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		// The widget's onPostInvalidate is called before the activity pauses; analytics are then
		// paused too.
		mPageWidget.onPostInvalidate();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Cancels the timer that would otherwise still hold the exit task.
		tExit.cancel();
		super.onDestroy();
	}

}
