/*
 * Checks how a fee chapter of book 1001 is reached and bought. With a signed-in account, tapping
 * chapter 11 on the detail screen and reading past the end of chapter 10 both lead to the purchase
 * screen with equal extras; without an account, both lead to the account screen instead. In the
 * purchase test the first buy tap makes one call to the purchase path, shows a failure toast and
 * leaves the screen open. Once the store has the chapter marked paid, a second tap starts the
 * reader at chapter 11 and finishes the purchase screen.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.launch;
import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.texts;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.LinearLayout;

import com.ixlelin.HostSupport;
import com.ixlelin.R;
import com.ixlelin.data.BookPageFactory;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.UserConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookChapterToBuyTest {

    @Before
    public void setUp() {
        HostSupport.prepare();
        PathConfig.init();
    }

    /** Taps chapter n of book 1001 on its detail screen; returns the activity intent that follows. */
    static Intent tapChapter(int n) {
        BookInfoActivity info = BookInfoActivityTest.open("1001");
        ((LinearLayout) info.findViewById(R.id.book_info_chapters_list)).getChildAt(n - 1).performClick();
        return nextStarted();
    }

    /** Reads chapter 10 of book 1001 to its end; returns the activity intent that follows. */
    private static Intent readPastChapter10() throws Exception {
        // The reader loads chapter 10 from its file on disk, so the chapter is fetched and written
        // before the reader opens.
        BookReadActivityTest.fetch("1001010");
        BookReadActivity reader = BookReadActivityTest.read(new Intent().putExtra("bookid", "1001")
                .putExtra("bookcid", "1001010").putExtra("bookcidindex", 10).putExtra("bookname", "星河剑歌"));
        BookPageFactory f = BookReadActivityTest.factory(reader);
        // A tap at x = 300 turns forward. The loop stops once the last page is reached and is
        // capped at ten taps, so the test ends even if it never gets there.
        for (int i = 0; i < 10 && !f.islastPage(); i++) {
            BookReadActivityTest.touch(reader, 300);
        }
        Intent next = nextStarted();
        // The reader keeps its page factory: a fee chapter hands off to another screen instead of
        // loading in place, unlike the free chapter in BookReadActivityTest.
        assertSame(f, BookReadActivityTest.factory(reader));
        return next;
    }

    @Test
    public void aFeeChapterIsBoughtThroughBillingAndThenOpens() throws Exception {
        HostSupport.signIn();
        // Signing in and storing a login is what sends both routes to the purchase screen; the
        // second test has neither and gets the account screen.
        UserConfig.saveLoginUser(RuntimeEnvironment.getApplication(), "13800138000", "123456");

        Intent buy = tapChapter(11);
        assertEquals(BookChapterToBuy.class.getName(), buy.getComponent().getClassName());
        Intent fromReader = readPastChapter10();
        assertEquals(BookChapterToBuy.class.getName(), fromReader.getComponent().getClassName());
        // The extras are compared as Bundle strings, so both routes must carry the same keys and
        // values.
        assertEquals(buy.getExtras().toString(), fromReader.getExtras().toString());
        BookChapterToBuy screen = launch(buy);
        String message = String.join("|", texts(screen.getWindow().getDecorView()));
        // The joined screen texts serve as the failure message, so a mismatch shows everything on
        // screen.
        assertTrue(message, message.contains("第11章") && message.contains("本章价格：0.1元"));

        // The count is read before the tap, so the check below sees exactly one more billing call.
        int billed = StoreServer.requests("/r/u/purchase.jsp");
        screen.findViewById(R.id.buy_book).performClick();
        // This waits for any toast to appear, then checks that it is the failure text.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("购买未成功，请稍后再试", ShadowToast.getTextOfLatestToast());
        // A failed purchase leaves the screen open for another try.
        assertFalse(screen.isFinishing());
        assertEquals(billed + 1, StoreServer.requests("/r/u/purchase.jsp"));

        StoreServer.markChapterPaid("1001", "1001011");
        screen.findViewById(R.id.buy_book).performClick();
        Intent read = nextStarted();
        assertEquals(BookReadActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1001011", read.getStringExtra("bookcid"));
        assertEquals(11, read.getIntExtra("bookcidindex", 0));
        assertTrue(screen.isFinishing());
        // The reader launched from that intent holds more than 100 characters of chapter text.
        assertTrue(BookReadActivityTest.factory(launch(read)).getBufLen() > 100);
    }

    @Test
    public void withoutAnAccountAFeeChapterAsksToSignIn() throws Exception {
        assertEquals(MyAccountActivity.class.getName(), tapChapter(11).getComponent().getClassName());
        assertEquals(MyAccountActivity.class.getName(), readPastChapter10().getComponent().getClassName());
        // Neither route leaves chapter 11 stored.
        assertFalse(BookInfoActivity.nextChapterExist("1001", "1001011"));
    }
}
