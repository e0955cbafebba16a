/*
 * Drives the reader for book 1001. It covers page turns by tap and drag, the menu, font size, day
 * and night mode, the progress bar, the chapter list and its paging, moving on to the next
 * chapter, and saving the position on back. `setUp` saves a font size of 28 and writes chapter 1
 * to disk, because the reader opens chapter text from files; a fee chapter must go through `paid`
 * first. The reader's `BookPageFactory` is reached by reflection, and its begin and end positions
 * index into a buffer of length `getBufLen`. The other test classes reuse `fetch`, `read`, `touch`
 * and `factory`.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.launch;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.data.BookPageFactory;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.SetupInfo;
import com.ixlelin.data.UserConfig;
import com.ixlelin.sqlite.DbHelper;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookReadActivityTest {

    @Before
    public void setUp() throws Exception {
        HostSupport.prepare();
        PathConfig.init();
        // A reader who chose a larger font before (the screen is 320 x 470).
        UserConfig.saveIntPreference(SetupInfo.READ_TEXT_SIZE_STR, 28, RuntimeEnvironment.getApplication());
        // Chapter 1 is written before every test so that `readFirstChapter` finds its file.
        fetch("1001001");
    }

    /** The reader's page factory: no public route leads to it. */
    static BookPageFactory factory(BookReadActivity reader) {
        try {
            // The name must match the reader's private field; if the field is renamed, every
            // caller fails with an AssertionError.
            Field field = BookReadActivity.class.getDeclaredField("pagefactory");
            field.setAccessible(true);
            return (BookPageFactory) field.get(reader);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Signs in, and has the given fee chapters of book 1001 bought and on disk. */
    static void paid(String... cids) throws Exception {
        HostSupport.signIn();
        for (String cid : cids) {
            // The chapter is marked paid on the store before it is fetched and written, one
            // chapter at a time.
            StoreServer.markChapterPaid("1001", cid);
            fetch(cid);
        }
    }

    static void fetch(String cid) throws Exception {
        String html = UserConfig.getChapter("1001", cid);
        // The chapter HTML goes through the same `htmlToText` the detail screen uses and is saved
        // under its cid in the book's folder. For example, 1001010 is written to `<book
        // path>1001/1001010`.
        PathConfig.writeStrToFile(BookInfoActivity.htmlToText(html), PathConfig.getLibBookFilePath() + "1001/", cid);
    }

    static BookReadActivity read(Intent intent) {
        // `setClass` lets callers pass an intent that carries only extras.
        BookReadActivity reader = launch(intent.setClass(RuntimeEnvironment.getApplication(), BookReadActivity.class));
        ListView chapters = reader.findViewById(R.id.book_read_chapters_list);
        // The chapter list adapter is set after launch, so callers get a reader whose list is
        // ready.
        waitFor(() -> chapters.getAdapter() != null);
        return reader;
    }

    private static BookReadActivity readFirstChapter() {
        return read(new Intent().putExtra("bookid", "1001").putExtra("bookcid", "1001001")
                .putExtra("bookcidindex", 1).putExtra("bookname", "星河剑歌"));
    }

    /** A gesture on the page: down at the first x, moves through the others, up at the last. */
    static void touch(BookReadActivity reader, float... xs) {
        View page = reader.findViewById(R.id.reader_content_view);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= xs.length; i++) {
            // Index 0 is down, index `xs.length` is up, and the rest are moves. With {20, 60, 140}
            // that gives down at 20, moves at 60 and 140, and up at 140; a single x is a tap.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Events are 20 ms apart, all at y = 200, and the up event reuses the last x.
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, xs[Math.min(i, xs.length - 1)], 200, 0));
        }
        // Runs the work the gesture posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pagesTurnByTapsAndDragsAndTheMiddleShowsTheMenu() throws Exception {
        BookReadActivity reader = readFirstChapter();
        // a turn that the reader refuses (back from the first page) neither slides nor stays sliding
        View page = reader.findViewById(R.id.reader_content_view);
        // A rightward drag from the first page asks for a previous page, which does not exist.
        touch(reader, 20, 60, 140);
        assertEquals(0f, (float) ReflectionHelpers.getField(page, "offsetX"), 0f);
        assertTrue((boolean) ReflectionHelpers.getField(page, "isScrollFinished"));

        BookPageFactory f = factory(reader);
        int first = f.getCurPostion();
        // The first page starts at 0 and ends inside the buffer.
        assertTrue(f.getCurPostionBeg() == 0 && first > 0 && first < f.getBufLen());
        // A tap at x = 300 turns forward, so the new page begins where the first one ended.
        touch(reader, 300);
        assertEquals(first, f.getCurPostionBeg());
        // A tap at x = 20 turns back and restores both of the first page's positions.
        touch(reader, 20);
        assertEquals(0, f.getCurPostionBeg());
        assertEquals(first, f.getCurPostion());
        // A leftward drag (250 to 100) turns forward, and a rightward one turns back.
        touch(reader, 250, 150, 100);
        assertEquals(first, f.getCurPostionBeg());
        touch(reader, 100, 200, 250);
        assertEquals(0, f.getCurPostionBeg());

        View head = reader.findViewById(R.id.reader_head_view);
        // x = 160 is the middle of the 320-wide screen; one tap there shows head and foot, and the
        // next hides them.
        touch(reader, 160);
        assertTrue(head.isShown() && reader.findViewById(R.id.reader_foot_view).isShown());
        touch(reader, 160);
        assertTrue(!head.isShown());
    }

    private static Bitmap draw(BookReadActivity reader) {
        View page = reader.findViewById(R.id.reader_content_view);
        Bitmap shot = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
        page.draw(new Canvas(shot));
        return shot;
    }

    /**
     * Scans every pixel for an exact colour match and stops at the first hit.
     */
    private static boolean has(Bitmap shot, int colour) {
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                if (shot.getPixel(x, y) == colour) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void fontSizeDayNightAndSeekBar() throws Exception {
        BookReadActivity reader = readFirstChapter();
        BookPageFactory f = factory(reader);
        // Turns to the second page first, so font changes are checked at a start past 0.
        touch(reader, 300);
        int beg = f.getCurPostionBeg(), end = f.getCurPostion();
        // A bigger font keeps the page start and fits less text. The saved size goes from 28 to
        // 30; two steps down then give 26, so the page ends past its old end.
        reader.findViewById(R.id.book_reader_font_fizeup).performClick();
        assertEquals(beg, f.getCurPostionBeg());
        assertTrue(f.getCurPostion() < end);
        assertEquals(30, UserConfig.getIntPreference(SetupInfo.READ_TEXT_SIZE_STR, 0, reader));
        reader.findViewById(R.id.book_reader_font_fizedown).performClick();
        reader.findViewById(R.id.book_reader_font_fizedown).performClick();
        assertEquals(beg, f.getCurPostionBeg());
        assertTrue(f.getCurPostion() > end);

        Bitmap day = draw(reader);
        // Pixel (2, 2) stands for the background, and some pixel must have the text colour.
        assertTrue(day.getPixel(2, 2) == SetupInfo.COLOR_DAY_BG && has(day, SetupInfo.COLOR_DAY_TEXTCOLOR));
        TextView mode = reader.findViewById(R.id.book_reader_mode);
        mode.performClick();
        Bitmap night = draw(reader);
        assertTrue(night.getPixel(2, 2) == SetupInfo.COLOR_NIGHT_BG && has(night, SetupInfo.COLOR_NIGHT_TEXTCOLOR));
        assertEquals("日间", mode.getText().toString());
        // A new reader opens in night mode, so the mode is stored outside the activity.
        BookReadActivity again = readFirstChapter();
        assertEquals(SetupInfo.COLOR_NIGHT_BG, draw(again).getPixel(2, 2));
        assertEquals("日间", ((TextView) again.findViewById(R.id.book_reader_mode)).getText().toString());

        SeekBar bar = reader.findViewById(R.id.read_progress_bar);
        bar.setProgress(60);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Stopping the bar at 60 sets the position to `bufLen * 60 / 100` with integer division; a
        // buffer of 5000 gives 3000.
        assertEquals(f.getBufLen() * 60 / 100, f.getCurPostion());
        assertTrue(f.getCurPostionBeg() > 0);
        bar.setProgress(0);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(0, f.getCurPostionBeg());
    }

    private static String row(ListView list, int position) {
        // A row is built with no convertView, so any position can be read without being on screen.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void chapterListPagesAndATappedChapterOpens() throws Exception {
        BookReadActivity reader = readFirstChapter();
        ListView list = reader.findViewById(R.id.book_read_chapters_list);
        // A one-element array, so the anonymous observer can count loads.
        int[] loads = {0};
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        reader.findViewById(R.id.book_reader_chapter).performClick();
        assertTrue(reader.findViewById(R.id.book_read_chapters_view).isShown());
        // Opening the list triggers exactly one load of the first page.
        waitFor(() -> loads[0] == 1);
        // The list pages twenty chapters at a time; next shows chapters 21 to 40.
        reader.findViewById(R.id.next_page).performClick();
        waitFor(() -> row(list, 0).startsWith("第21章"));
        assertEquals(20, list.getAdapter().getCount());
        reader.findViewById(R.id.pre_page).performClick();
        waitFor(() -> row(list, 0).startsWith("第1章"));

        BookPageFactory first = factory(reader);
        // Position 2 opens chapter 3 in a new factory at offset 0, stores the chapter and hides
        // the list.
        shadowOf(list).performItemClick(2);
        waitFor(() -> !reader.findViewById(R.id.book_read_chapters_view).isShown());
        BookPageFactory third = factory(reader);
        assertNotSame(first, third);
        assertTrue(BookInfoActivity.nextChapterExist("1001", "1001003"));
        assertEquals(0, third.getCurPostionBeg());

        // reading on in a new reader, the list follows to the page that holds the chapter five ahead
        paid("1001016", "1001036");
        ListView next = readFirstChapter().findViewById(R.id.book_read_chapters_list);
        // Position 15 is chapter 16, and five ahead is 21, so the list moves to the page starting
        // at 21. On that page position 15 is chapter 36, and five ahead is 41.
        shadowOf(next).performItemClick(15);
        waitFor(() -> row(next, 0).startsWith("第21章"));
        shadowOf(next).performItemClick(15);
        waitFor(() -> row(next, 0).startsWith("第41章"));
    }

    /** A shelf row of book 1001 at the given chapter; returns the intent the shelf opens it with. */
    private static Intent shelved(DbHelper db, String cid, int index) {
        // The row is inserted, then updated with the book id, chapter id and index under the
        // column names used here.
        long id = db.insert("星河剑歌", "0", DbHelper.TYPE_SHELF);
        ContentValues cv = new ContentValues();
        cv.put("bookbid", "1001");
        cv.put("bookcid", cid);
        cv.put("seriesiD", index);
        db.update((int) id, cv);
        // The row id travels as a string and is parsed back with `Integer.parseInt`.
        return new Intent().putExtra("isSaveMark", true).putExtra("id", String.valueOf(id)).putExtra("bookid", "1001");
    }

    /** Turns a page, leaves with back; returns the page left, checking the shelf reopens at it. */
    private static BookPageFactory backAndReopen(BookReadActivity reader, DbHelper db, Intent fromShelf) {
        touch(reader, 300);
        BookPageFactory f = factory(reader);
        // Back goes through `onKeyDown`, and the looper is then idled so the save is done before
        // the row is read.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(reader.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        // The saved bookmark is the end position of the page being left.
        assertEquals(f.getCurPostion(), db.getBookInfo(Integer.parseInt(fromShelf.getStringExtra("id"))).bookmark);
        BookPageFactory again = factory(read(fromShelf));
        assertEquals(f.getBufLen(), again.getBufLen());
        assertEquals(f.getCurPostionBeg(), again.getCurPostionBeg());
        assertEquals(f.getCurPostion(), again.getCurPostion());
        return f;
    }

    @Test
    public void chapterTwentyListsTheFirstTwentyChaptersAndBackSavesItsPosition() throws Exception {
        paid("1001020");
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Intent fromShelf = shelved(db, "1001020", 20);
        BookReadActivity reader = read(fromShelf);
        ListView list = reader.findViewById(R.id.book_read_chapters_list);
        // Opening at chapter 20 lists chapters 1 to 20, the page of twenty that holds it.
        assertTrue(row(list, 0).startsWith("第1章") && row(list, 19).startsWith("第20章"));
        assertTrue(backAndReopen(reader, db, fromShelf).getCurPostionBeg() > 0);
        assertEquals("1001020", db.getBookInfo(Integer.parseInt(fromShelf.getStringExtra("id"))).currentChapterID);
    }

    @Test
    public void thePageEndOpensTheNextChapterAndBackSavesThePositionTheShelfRestores() throws Exception {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Intent fromShelf = shelved(db, "1001001", 1);

        BookReadActivity reader = read(fromShelf);
        BookPageFactory first = factory(reader);
        // Turning past the last page of free chapter 1 loads chapter 2 in a new factory, in place.
        for (int i = 0; i < 10 && !first.islastPage(); i++) {
            touch(reader, 300);
        }
        waitFor(() -> factory(reader) != first);
        assertTrue(BookInfoActivity.nextChapterExist("1001", "1001002"));
        assertEquals(0, factory(reader).getCurPostionBeg());
        BookPageFactory f = backAndReopen(reader, db, fromShelf);
        assertTrue(f != first && f.getCurPostionBeg() > 0);
        // The shelf row now points at chapter 2.
        assertEquals("1001002", db.getBookInfo(Integer.parseInt(fromShelf.getStringExtra("id"))).currentChapterID);
    }

    @Test
    public void backSavesThePositionBeforeTheChapterListLoads() throws Exception {
        DbHelper db = new DbHelper(RuntimeEnvironment.getApplication());
        Intent fromShelf = shelved(db, "1001001", 1);
        StoreServer.setAvailable(false);
        // The reader is launched directly, not through `read`, because with the store down its
        // chapter list never loads.
        BookReadActivity reader = launch(fromShelf.setClass(RuntimeEnvironment.getApplication(), BookReadActivity.class));
        waitFor(() -> "目录加载失败".equals(ShadowToast.getTextOfLatestToast()));
        StoreServer.setAvailable(true);
        // Back still saves and restores the position even though the chapter list failed to load.
        backAndReopen(reader, db, fromShelf);
    }
}
