/*
 * Drives the book list screen for a category (cid 101) and for book bags (cid 201 and 202, opened
 * with a price). A category list loads ten books per footer tap. The footer stays after a short
 * page and goes only after a page brings no books, and a failed first load shows an empty view
 * that retries when tapped. A price extra shows the bag button, whose text depends on sign-in and
 * order state; ordering or cancelling goes through a confirm dialog, and calls to the order path
 * are counted.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookListActivityTest {

    @Before
    public void setUp() {
        HostSupport.prepare();
    }

    @Test
    public void categoryPagesToItsEndAndDropsTheFooter() {
        BookListActivity activity = open("101", -1);
        assertEquals("玄幻奇幻", ((TextView) activity.findViewById(R.id.title_bar_title)).getText().toString());
        // Opened without a price extra, the bag bar stays hidden.
        assertFalse(activity.findViewById(R.id.buy_layout).isShown());
        ListView list = (ListView) activity.findViewById(R.id.book_list_listview);
        waitFor(() -> books(list) == 10);
        // After ten books, position 10 is the footer, and `getView` hands back that same footer
        // view.
        View footer = list.getAdapter().getView(10, null, list);
        // a page that failed is the one asked for again; a tap while a page loads asks for none
        StoreServer.setAvailable(false);
        // With the store down this page fails, and its progress view hides once it has.
        footer.performClick();
        waitFor(() -> footer.findViewById(R.id.footer_progress).getVisibility() == View.GONE);
        StoreServer.setAvailable(true);
        footer.performClick();
        // The second tap lands while the page is loading and asks for nothing, so the count
        // reaches 20, not 30.
        footer.performClick();
        waitFor(() -> books(list) == 20);
        // Settles, then checks again that no extra page arrives late.
        HostSupport.settle(300);
        assertEquals(20, books(list));
        footer.performClick();
        // The third page brings only three books (21 to 23), yet the footer stays.
        waitFor(() -> books(list) == 23 && list.getFooterViewsCount() == 1);
        footer.performClick();
        // An empty page removes the footer, leaving exactly the 23 books.
        waitFor(() -> list.getFooterViewsCount() == 0);
        assertEquals(23, list.getCount());
        list.performItemClick(null, 22, 22);
        Intent intent = nextStarted();
        assertEquals(BookInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("1023", intent.getStringExtra("bid"));
    }

    @Test
    public void errorViewShowsOnFailureAndRetries() {
        StoreServer.setAvailable(false);
        BookListActivity activity = open("101", -1);
        ListView list = (ListView) activity.findViewById(R.id.book_list_listview);
        // The empty view appears after the failed load, and tapping it loads the first page again.
        waitFor(() -> list.getEmptyView() != null && list.getEmptyView().isShown());
        StoreServer.setAvailable(true);
        list.getEmptyView().performClick();
        waitFor(() -> books(list) == 10);
        assertFalse(list.getEmptyView().isShown());
    }

    @Test
    public void bookBagAsksToSignInWithoutAccount() {
        TextView button = bagButton(open("201", 5));
        // The button text includes the price passed in, 5, and asks for sign-in first.
        waitFor(() -> button.getText().toString().equals("登录后订购书包 5元/月"));
        button.performClick();
        assertEquals(MyAccountActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void bookBagOrderStaysUnpaid() throws Exception {
        HostSupport.signIn();
        TextView button = bagButton(open("201", 5));
        waitFor(() -> button.getText().toString().equals("订购书包 5元/月"));
        // Order calls are counted before the tap, so the check sees exactly one more.
        int orders = StoreServer.requests("/iread/wml/l/buyMonthly.jsp");
        button.performClick();
        confirm();
        assertEquals(orders + 1, StoreServer.requests("/iread/wml/l/buyMonthly.jsp"));
        // No toast appears and the button keeps its order text, so the bag stays unordered even
        // after the call.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("订购书包 5元/月", button.getText().toString());
    }

    @Test
    public void orderedBookBagCancels() throws Exception {
        HostSupport.signIn();
        // With bag 202 ordered, the button offers to cancel instead of to order.
        StoreServer.markBookBagOrdered("202", true);
        TextView button = bagButton(open("202", 3));
        waitFor(() -> button.getText().toString().equals("退订书包"));
        button.performClick();
        confirm();
        assertEquals("退订成功", ShadowToast.getTextOfLatestToast());
        assertEquals("订购书包 3元/月", button.getText().toString());
    }

    private static BookListActivity open(String cid, int price) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookListActivity.class);
        intent.putExtra("cid", cid);
        // Only cid 101 is a category in these tests; every other cid gets the bag title.
        intent.putExtra("cate_name", cid.equals("101") ? "玄幻奇幻" : "包月");
        // The price goes in only when positive, so -1 leaves it out and the bag bar stays hidden.
        if (price > 0) {
            intent.putExtra("price", price);
        }
        return Robolectric.buildActivity(BookListActivity.class, intent).setup().get();
    }

    private static TextView bagButton(BookListActivity activity) {
        assertTrue(activity.findViewById(R.id.buy_layout).isShown());
        return (TextView) activity.findViewById(R.id.buy_bookbags);
    }

    private static void confirm() {
        // The latest dialog is the confirm raised by the bag button; its positive button accepts.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the order or cancel request time to finish before the test checks the result.
        HostSupport.settle(100);
    }

    /** Rows of books, the footer not counted. */
    private static int books(ListView list) {
        // For example, 10 books plus one footer make `getCount` 11 and `books` 10.
        return list.getCount() - list.getFooterViewsCount();
    }
}
