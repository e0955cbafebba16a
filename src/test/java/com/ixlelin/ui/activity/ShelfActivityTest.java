package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.book.cache.BitmapDiskCache;
import com.ixlelin.data.BookPageFactory;
import com.ixlelin.data.PathConfig;
import com.ixlelin.sqlite.DbHelper;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

/** The shelf: its books, the strip and broadcast line, import and exit. */
@RunWith(RobolectricTestRunner.class)
public class ShelfActivityTest {

	private DbHelper db;

	@Before
	public void setUp() {
		HostSupport.prepare();
		// The cover cache is a singleton on a folder of external storage, which each test makes anew.
		ReflectionHelpers.setStaticField(BitmapDiskCache.class, "mBDC", null);
		// The splash makes the app's folders.
		PathConfig.init();
		db = new DbHelper(RuntimeEnvironment.getApplication());
	}

	private int addBook(String name) throws Exception {
		int id = (int) db.insert(name, "0", DbHelper.TYPE_SHELF);
		ContentValues cv = new ContentValues();
		cv.put("seriesiD", -1);
		db.update(id, cv);
		new File(PathConfig.getReaderBookFilePath() + name).createNewFile();
		return id;
	}

	private ShelfActivity shelf() {
		ShelfActivity shelf = Robolectric.buildActivity(ShelfActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return shelf;
	}

	private View cell(ShelfActivity shelf, int i) {
		return ((GridView) shelf.findViewById(R.id.book_gridview)).getChildAt(i);
	}

	@Test
	public void shelfListsOpensAndDeletesBooks() throws Exception {
		int a = addBook("甲.txt");
		int b = addBook("乙.txt");
		ShelfActivity shelf = shelf();
		GridView grid = (GridView) shelf.findViewById(R.id.book_gridview);
		assertEquals(Arrays.asList("甲", "乙"), texts(grid));
		assertEquals(3, grid.getChildCount());
		cell(shelf, 2).performClick();
		assertEquals(BookMarketActivity.class.getName(), nextStarted().getComponent().getClassName());

		cell(shelf, 1).performClick();
		Intent read = nextStarted();
		assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
		assertEquals(String.valueOf(b), read.getStringExtra("id"));
		assertTrue(read.getBooleanExtra("isSaveMark", false));
		assertEquals(Arrays.asList("乙", "甲"), texts(grid));
		assertEquals("乙.txt", db.getAllShelfBookInfo().get(0).bookname);

		cell(shelf, 1).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("删除本书", menu.getListView().getAdapter().getItem(1).toString());
		shadowOf(menu).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertNull(db.getBookInfo(a));
		assertFalse(new File(PathConfig.getReaderBookFilePath() + "甲.txt").exists());
		assertEquals(Arrays.asList("乙"), texts(grid));
		// the add placeholder, in the cell that 甲 had, has no menu
		cell(shelf, 1).performLongClick();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void stripShowsRecommendedBooksOnlineAndOffline() {
		ShelfActivity shelf = shelf();
		final ImageView book1 = (ImageView) shelf.findViewById(R.id.recommend_book1);
		HostSupport.waitFor(() -> db.getShelfViewBookInfo().size() == 3 && cover("1002") != null
				&& cover("1029") != null && cover("1037") != null && pixel(book1) == cover("1002").getPixel(1, 1));
		assertEquals("1029", db.getShelfViewBookInfo().get(1).bid);
		shelf.findViewById(R.id.recommend_book2).performClick();
		Intent info = nextStarted();
		assertEquals(BookInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("1029", info.getStringExtra("bid"));

		// two recommended books from the network: the third cover opens the saved third one
		StoreServer.serveFirst("shelf", 2);
		ShelfActivity again = shelf();
		HostSupport.waitFor(() -> again.findViewById(R.id.alarm_layout).isShown());
		again.findViewById(R.id.recommend_book3).performClick();
		assertEquals("1037", nextStarted().getStringExtra("bid"));

		StoreServer.setAvailable(false);
		shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		shelf = shelf();
		ImageView book2 = (ImageView) shelf.findViewById(R.id.recommend_book2);
		assertTrue(book2.isShown());
		assertEquals(cover("1029").getPixel(1, 1), pixel(book2));
		book2.performClick();
		assertEquals("网络连接失败", ShadowToast.getTextOfLatestToast());
	}

	private static Bitmap cover(String bid) {
		return BitmapFactory.decodeFile(PathConfig.getCoverPageCache() + bid + ".png");
	}

	private static int pixel(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1);
	}

	@Test
	public void broadcastLineCyclesAndOpensBookOrBrowser() {
		ShelfActivity shelf = shelf();
		final TextSwitcher line = (TextSwitcher) shelf.findViewById(R.id.alarm_content);
		HostSupport.waitFor(() -> line.isShown());
		assertEquals("新书连载：《星河剑歌》每日更新", ((TextView) line.getCurrentView()).getText().toString());
		line.performClick();
		assertEquals("1001", nextStarted().getStringExtra("bid"));

		HostSupport.waitFor(() -> ((TextView) line.getCurrentView()).getText().toString().startsWith("书城公告"));
		line.performClick();
		Intent browse = nextStarted();
		assertEquals(InternalBrowserActivity.class.getName(), browse.getComponent().getClassName());
		InternalBrowserActivity browser = HostSupport.launch(browse);
		WebView page = (WebView) browser.findViewById(R.id.webView);
		assertEquals("http://api.bookstore.example/i/notice.html", shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void importedTxtGoesOnShelfAndOpensInReader() throws Exception {
		File folder = new File(Environment.getExternalStorageDirectory(), "小说");
		folder.mkdirs();
		Files.write(new File(folder, "雨夜.txt").toPath(), "第一章 雨夜\n窗外的雨下了一整夜。\n".getBytes("UTF-8"));
		ShelfActivity shelf = shelf();
		shadowOf(shelf).clickMenuItem(R.id.addbook);
		ShadowActivity.IntentForResult pick = shadowOf(shelf).getNextStartedActivityForResult();
		assertEquals(222, pick.requestCode);
		FileListActivity files = HostSupport.launch(pick.intent);
		ListView list = files.getListView();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("IxleLin", "小说"), texts(list));
		shadowOf(list).performItemClick(1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).performItemClick(0);
		assertTrue(files.isFinishing());
		Intent result = shadowOf(files).getResultIntent();
		assertEquals("1", result.getStringExtra("isImport"));
		assertTrue(new File(PathConfig.getReaderBookFilePath() + "雨夜.txt").exists());

		shadowOf(shelf).receiveResult(pick.intent, Activity.RESULT_OK, result);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("雨夜"), texts(shelf.findViewById(R.id.book_gridview)));
		cell(shelf, 0).performClick();
		BookReadActivity reader = HostSupport.launch(nextStarted());
		final StringBuilder drawn = new StringBuilder();
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.append(text).append('\n');
			}
		};
		((BookPageFactory) ReflectionHelpers.getField(reader, "pagefactory")).onDraw(canvas);
		assertTrue(drawn.toString().contains("窗外的雨下了一整夜。"));
	}

	@Test
	public void backTwiceOrMenuExitEndsTheApp() {
		ReflectionHelpers.setStaticField(ShelfActivity.class, "isExit", false);
		final ShelfActivity shelf = shelf();
		assertEquals(-1, exits(() -> shelf.onBackPressed()));
		assertEquals("再按一次后退键退出应用程序", ShadowToast.getTextOfLatestToast());
		assertEquals(0, exits(() -> shelf.onBackPressed()));
		assertTrue(shelf.isFinishing());

		ShelfActivity other = shelf();
		assertEquals(-1, exits(() -> shadowOf(other).clickMenuItem(R.id.mainexit)));
		final AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(sure.isShowing());
		assertEquals(0, exits(() -> {
			sure.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}));
		assertTrue(other.isFinishing());
	}

	/** The status that the action passed to System.exit, or -1 when it did not call it. */
	private static int exits(Runnable action) {
		final int[] status = { -1 };
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
		} catch (SecurityException e) {
			// System.exit was refused.
		} finally {
			System.setSecurityManager(before);
		}
		return status[0];
	}
}
