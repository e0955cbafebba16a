/*
 * Tests UserConfig's static session calls against StoreServer: free and paid chapters, the sign-in
 * steps, buying a chapter, book bags and bought books, and failures while the server is down.
 * StoreServer flags such as paid chapters or an ordered bag are set partway through a test to
 * change what the server answers next.
 */
package com.ixlelin.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixlelin.HostSupport;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import store.StoreServer;

/** The reading site's session, sign-in, chapters and purchases through UserConfig. */
@RunWith(RobolectricTestRunner.class)
public class UserConfigTest {

	@Before
	public void setUp() {
		HostSupport.prepare();
	}

	/**
	 * The order matters because each step records what the next one needs. The index page gives
	 * loginUrl and the login page gives postLoginUrl, as the session test checks.
	 */
	private static void signIn() throws Exception {
		UserConfig.visitIndexPage();
		UserConfig.visitLoginPage();
		assertTrue(UserConfig.login("13800138000", "123456"));
	}

	@Test
	public void sessionSignInAndChapters() throws Exception {
		String free = UserConfig.getChapter("1001", "1001001");
		assertTrue(free, free.startsWith("第1章 ") && free.contains("萧寒"));
		assertFalse(UserConfig.isChapterToBuy);
		// A chapter that needs buying gives null while no one is signed in and sets
		// isChapterToBuy, which the free chapter had cleared.
		assertNull(UserConfig.getChapter("1001", "1001011"));
		assertTrue(UserConfig.isChapterToBuy);

		UserConfig.visitIndexPage();
		assertEquals("https://wap.cmread.com/r/p/tologin.jsp?layout=2&vt=2", UserConfig.loginUrl);
		UserConfig.visitLoginPage();
		assertEquals("https://wap.cmread.com/r/l/login.jsp?layout=2&vt=2", UserConfig.postLoginUrl);
		try {
			// A refused password throws rather than returning false.
			UserConfig.login("13800138000", "654321");
			fail("a wrong password signed in");
		} catch (Exception expected) {
			assertEquals("登录失败", expected.getMessage());
		}
		assertTrue(UserConfig.login("13800138000", "123456"));
		assertTrue(UserConfig.getCookies().contains("wap_uid="));

		String fee = UserConfig.getChapter("1001", "1001011");
		String buyUrl = "https://wap.cmread.com/r/u/purchase.jsp?bid=1001&cid=1001011";
		// Signed in, the same chapter comes back with a buy-message marker before its text and a
		// buy-URL marker plus the purchase link at the end.
		assertTrue(fee, fee.startsWith("[YOUKANBUYMSG]第11章 ") && fee.contains("本章价格：0.1元")
				&& fee.endsWith("[YOUKANBUYURL]" + buyUrl));
		// billing answers unpaid: the chapter stays behind its purchase link
		assertEquals(fee, UserConfig.doBuyBook(buyUrl, "1001", "1001011"));
		StoreServer.markChapterPaid("1001", "1001011");
		assertTrue(UserConfig.doBuyBook(buyUrl, "1001", "1001011").startsWith("第11章 "));
		assertFalse(UserConfig.isChapterToBuy);
	}

	@Test
	public void bookBagsAndBoughtBooks() throws Exception {
		UserConfig userConfig = new UserConfig();
		// Without a session, every book-bag and bought-book query answers -1.
		assertEquals(-1, UserConfig.isMonthBuy("201"));
		assertEquals(-1, UserConfig.doMonthBuy("201"));
		assertEquals(-1, UserConfig.cancelMonthBuy("201"));
		assertEquals(-1, userConfig.isBookBuy("1024"));

		signIn();
		assertEquals(0, UserConfig.isMonthBuy("201"));
		assertEquals(0, UserConfig.doMonthBuy("201"));
		assertEquals(-1, userConfig.isBookBuy("1024"));
		assertEquals(-2, userConfig.isBookBuy("1001"));
		// a category without a book bag, and a book the site lacks, answer 404
		assertEachFailsWithAnIOException(() -> UserConfig.isMonthBuy("101"), () -> UserConfig.doMonthBuy("101"),
				() -> userConfig.isBookBuy("9999"));

		StoreServer.markBookBagOrdered("201", true);
		// With bag 201 ordered, the query gives 1, ordering again gives 2 and book 1024 gives 2.
		// Cancelling brings the bag back to 0.
		assertEquals(1, UserConfig.isMonthBuy("201"));
		assertEquals(2, UserConfig.doMonthBuy("201"));
		assertEquals(2, userConfig.isBookBuy("1024"));
		assertEquals(0, UserConfig.cancelMonthBuy("201"));
		assertEquals(0, UserConfig.isMonthBuy("201"));

		for (int n = 6; n <= 12; n++) {
			// %03d pads to three digits, so n = 6 gives chapter 1003006 and n = 12 gives 1003012.
			// With those paid, isBookBuy answers 1.
			StoreServer.markChapterPaid("1003", "1003" + String.format("%03d", n));
		}
		assertEquals(1, userConfig.isBookBuy("1003"));
	}

	private interface Call {
		void run() throws Exception;
	}

	private static void assertEachFailsWithAnIOException(Call... calls) {
		for (Call call : calls) {
			try {
				call.run();
				// fail throws an AssertionError, which is an Error, not an Exception. The catch
				// below therefore lets it through, and a call that doesn't throw fails the test.
				fail("no failure");
			} catch (Exception expected) {
				assertTrue(expected.toString(), expected instanceof IOException);
			}
		}
	}

	@Test
	public void aServerThatIsDownFailsWithAnIOException() {
		StoreServer.setAvailable(false);
		assertEachFailsWithAnIOException(() -> UserConfig.visitIndexPage(), () -> UserConfig.isMonthBuy("201"),
				() -> UserConfig.login("13800138000", "123456"), () -> UserConfig.getChapter("1001", "1001001"));
	}
}
