/*
 * Drives the book detail screen for book 1001. It checks the details and the chapter list it
 * shows, then follows the screen into the reader and onto the shelf. `open` returns only after the
 * chapter rows exist, and `BookChapterToBuyTest` relies on that before tapping a chapter. Tapping
 * read stores the first chapter as plain text under the book path, and the reader's buffer matches
 * that text once line ends are normalised. Putting the book on the shelf twice adds one row and
 * shows a second toast; the shelf then reopens the book with `isSaveMark`.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.launch;
import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.texts;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.PathConfig;
import com.ixlelin.sqlite.DbHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookInfoActivityTest {

    @Before
    public void setUp() {
        HostSupport.prepare();
        PathConfig.init(); // as LaunchActivity does
    }

    static BookInfoActivity open(String bid) {
        // `setup()` runs the activity through its start, but the chapter rows arrive later, hence
        // the wait below.
        BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class,
                new Intent().putExtra("bid", bid)).setup().get();
        LinearLayout chapters = info.findViewById(R.id.book_info_chapters_list);
        waitFor(() -> chapters.getChildCount() > 0);
        return info;
    }

    @Test
    public void showsDetailsAndReadsTheFirstChapter() throws Exception {
        BookInfoActivity info = open("1001");
        List<String> shown = texts(info.getWindow().getDecorView());
        for (String s : new String[] {"星河剑歌", "作者：林北辰", "价格：0.10元/章", "分类：玄幻奇幻",
                "标签：玄幻 热血 修炼", "第1章", "第45章"}) {
            // A prefix match lets a shown text carry more after the expected label, as a chapter
            // row may after its number.
            assertTrue(s + " in " + shown, shown.stream().anyMatch(t -> t.startsWith(s)));
        }
        assertTrue(shown.stream().anyMatch(t -> t.startsWith("少年萧寒")));
        // All 45 chapters are listed at once, not paged.
        assertEquals(45, ((LinearLayout) info.findViewById(R.id.book_info_chapters_list)).getChildCount());

        info.findViewById(R.id.book_info_read_bt).performClick();
        Intent read = nextStarted();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001", read.getStringExtra("bookid"));
        assertEquals("1001001", read.getStringExtra("bookcid"));
        assertEquals(1, read.getIntExtra("bookcidindex", 0));
        assertEquals("星河剑歌", read.getStringExtra("bookname"));
        // The read tap leaves chapter 1 on disk as `1001/1001001` under the book path.
        String text = new String(Files.readAllBytes(new File(PathConfig.getLibBookFilePath() + "1001/1001001").toPath()));
        // The stored text begins with the chapter heading and holds no '<', so markup was removed
        // before writing.
        assertTrue(text, text.startsWith("第1章") && text.contains("萧寒") && !text.contains("<"));
        BookReadActivity reader = launch(read);
        // Every \r\n, \n\r or lone \r counts as one \n. For example, "a\r\nb" is 4 characters on
        // disk but 3 in the factory's buffer.
        assertEquals(text.replaceAll("\r\n|\n\r|\r", "\n").length(), BookReadActivityTest.factory(reader).getBufLen());
    }

    @Test
    public void putsOnTheShelfOnceAndTheShelfOpensIt() throws Exception {
        BookInfoActivity info = open("1001");
        info.findViewById(R.id.book_info_putshelf_bt).performClick();
        waitFor(() -> "已放入书架".equals(ShadowToast.getTextOfLatestToast()));
        // A second tap adds no row; it only toasts that the book is already on the shelf, which
        // the size check below confirms.
        info.findViewById(R.id.book_info_putshelf_bt).performClick();
        waitFor(() -> "本书已在书架上".equals(ShadowToast.getTextOfLatestToast()));

        List<BookInfo> shelf = new DbHelper(info).getAllShelfBookInfo();
        // The shelf holds two rows, and the book added here is the first.
        assertEquals(2, shelf.size());
        BookInfo row = shelf.get(0);
        assertEquals("1001", row.bid);
        assertEquals("星河剑歌", row.bookname);
        // A new shelf row starts at chapter 1001001, index 1.
        assertEquals("1001001", row.currentChapterID);
        assertEquals(1, row.currentChapterIndex);
        // The cover is saved as `<bid>.png` under the row's cover path and is not empty.
        assertTrue(new File(row.coverPath + "1001.png").length() > 0);
        // Shelving also stores chapter 1's text.
        assertTrue(BookInfoActivity.nextChapterExist("1001", "1001001"));

        ShelfActivity shelfActivity = Robolectric.buildActivity(ShelfActivity.class).setup().get();
        GridView grid = shelfActivity.findViewById(R.id.book_gridview);
        // Waits until both shelf rows are laid out before tapping the first.
        waitFor(() -> grid.getChildCount() == 2);
        assertTrue(texts(grid).contains("星河剑歌"));
        grid.getChildAt(0).performClick();
        Intent read = nextStarted();
        // The shelf opens a book with `isSaveMark` set, the same flag
        // `BookReadActivityTest.shelved` uses for a shelf row.
        assertTrue(read.getBooleanExtra("isSaveMark", false));
        BookReadActivity reader = launch(read);
        assertTrue(!reader.isFinishing() && BookReadActivityTest.factory(reader).getBufLen() > 100);
    }
}
