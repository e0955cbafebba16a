/*
 * Drives the market screen's five tabs and the pages inside them: recommend banner and pager rows,
 * monthly bags, ranking, category grids and search. Each tab is a fragment found by tag. Every tap
 * that leaves the screen is checked through the next started intent. Book taps must open
 * `BookInfoActivity` with a bid, and list taps `BookListActivity` with cid and `cate_name`. `open`
 * stores the activity in `market`, which `fragment` reads, so `open`, or `tab` which calls it,
 * must run first in every test. Content loads asynchronously, so each check first waits for child
 * counts, adapters or known text.
 */
package com.ixlelin.ui.activity;

import static com.ixlelin.HostSupport.nextStarted;
import static com.ixlelin.HostSupport.texts;
import static com.ixlelin.HostSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlelin.HostSupport;
import com.ixlelin.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import store.StoreServer;

@RunWith(RobolectricTestRunner.class)
public class BookMarketTest {

    /**
     * Set by `open` and used by `fragment`; it is null until `open` runs.
     */
    private BookMarketActivity market;

    @Before
    public void setUp() {
        HostSupport.prepare();
    }

    @Test
    public void tabsSwitchFragmentsSearchButtonOpensSearchBackFinishes() {
        open();
        String[] tags = { "recommend", "monthly", "ranking", "category", "search" };
        // The tab ids run one step ahead of the tags: clicking `tabs[i]` shows `tags[(i + 1) %
        // 5]`. For example, i = 0 (the moothly tab) shows "monthly", and i = 4 (the recommend tab)
        // wraps back to "recommend".
        int[] tabs = { R.id.moothly_tab, R.id.hotbooks_tab, R.id.category_tab, R.id.search_tab, R.id.recommend_tab };
        assertTrue(fragment("recommend").isVisible());
        for (int i = 0; i < tabs.length; i++) {
            market.findViewById(tabs[i]).performClick();
            String shown = tags[(i + 1) % tags.length];
            for (String tag : tags) {
                Fragment f = fragment(tag);
                // Exactly one fragment is visible after each click; a tag never opened has no
                // fragment yet and counts as not visible.
                assertEquals(tag, tag.equals(shown), f != null && f.isVisible());
            }
        }
        // The title bar's search button switches to the search fragment as well.
        market.findViewById(R.id.market_search).performClick();
        assertTrue(fragment("search").isVisible());
        assertFalse(fragment("recommend").isVisible());
        market.findViewById(R.id.market_image_button).performClick();
        assertTrue(market.isFinishing());
    }

    @Test
    public void recommendBannerPagesRowsAndMore() {
        View view = open().findViewById(R.id.tab_content);
        AdapterView<?> gallery = (AdapterView<?>) view.findViewById(R.id.recommend_content);
        waitFor(() -> gallery.getAdapter() != null);
        // banners 1001, 1024, 1033: position 4 wraps to the second
        gallery.performItemClick(null, 4, 4);
        // Position 4 of the three banners is 4 % 3 = 1, the second banner, 1024.
        assertBook("1024", nextStarted());

        ViewPager pager = (ViewPager) view.findViewById(R.id.vPager);
        view.findViewById(R.id.romantic_bt).performClick();
        // The button for the 言情 page moves the pager to index 2.
        assertEquals(2, pager.getCurrentItem());
        // 言情: row 0 from category 102 (starting at its second book), row 1 category 104
        ListView rows = (ListView) page(pager, 2).findViewById(R.id.catebook_list_listview);
        // Waits for both rows to be laid out and a known title to be shown before tapping into
        // them.
        waitFor(() -> rows.getChildCount() == 2 && texts(rows).contains("星光下的约定"));
        View first = rows.getChildAt(0);
        first.findViewById(R.id.recomment_gridview_book_three).performClick();
        assertBook("1027", nextStarted());
        ((ViewGroup) first.findViewById(R.id.recomment_cate_list_layout)).getChildAt(1).performClick();
        assertBook("1024", nextStarted());
        View second = rows.getChildAt(1);
        second.findViewById(R.id.recomment_cate_more).performClick();
        assertList("104", "悬疑灵异", nextStarted());
        // Position 0 of the second row's own list opens book 1035.
        click((ListView) second.findViewById(R.id.recomment__listview), 0);
        assertBook("1035", nextStarted());

        // Turning the pager to page 3 checks that page's radio button, so pager and buttons stay
        // in step in both directions.
        pager.setCurrentItem(3);
        assertTrue(((RadioButton) view.findViewById(R.id.officialdom_bt)).isChecked());
    }

    @Test
    public void recommendFailureShowsRetryAndRetryLoads() {
        StoreServer.setAvailable(false);
        View view = open().findViewById(R.id.tab_content);
        // the banner's retry view, not those of the pager's pages
        ViewGroup column = (ViewGroup) view.findViewById(R.id.vPager).getParent();
        // The retry view is the column's last child, after the pager.
        View retry = column.getChildAt(column.getChildCount() - 1);
        waitFor(() -> retry.isShown());
        // The pager's buttons stay hidden while the banner has failed.
        assertFalse(view.findViewById(R.id.rg_main_btns).isShown());
        StoreServer.setAvailable(true);
        retry.performClick();
        AdapterView<?> gallery = (AdapterView<?>) view.findViewById(R.id.recommend_content);
        ListView rows = (ListView) page((ViewPager) view.findViewById(R.id.vPager), 0)
                .findViewById(R.id.catebook_list_listview);
        waitFor(() -> gallery.getAdapter() != null && rows.getChildCount() > 0);
        // One retry loads both the banner and page 0's rows, hides the retry view and shows the
        // buttons.
        assertFalse(retry.isShown());
        assertTrue(view.findViewById(R.id.rg_main_btns).isShown());
        assertTrue(texts(rows).contains("晚风与你"));
    }

    @Test
    public void monthlyBooksOpenAndCategoryOpensListWithBookBagPrice() {
        View view = tab(R.id.moothly_tab, "monthly");
        ListView rows = (ListView) view.findViewById(R.id.catebook_list_listview);
        // The monthly tab shows two bag rows; the first is the 言情 bag.
        waitFor(() -> rows.getChildCount() == 2);
        View bag = rows.getChildAt(0);
        assertTrue(texts(bag).contains("言情包月"));
        click((ListView) bag.findViewById(R.id.recomment__listview), 1);
        assertBook("1025", nextStarted());
        bag.findViewById(R.id.recomment_cate_more).performClick();
        Intent intent = nextStarted();
        assertList("201", "言情包月", intent);
        // The bag's price travels as an int extra, and the list screen shows it on its bag button.
        assertEquals(5, intent.getIntExtra("price", -1));
        BookListActivity list = HostSupport.launch(intent);
        TextView button = (TextView) list.findViewById(R.id.buy_bookbags);
        waitFor(() -> button.isShown() && button.getText().toString().contains("5元/月"));
    }

    @Test
    public void rankingCategoriesAndBooksOpen() {
        View view = tab(R.id.hotbooks_tab, "ranking");
        GridView cates = (GridView) view.findViewById(R.id.hot_book_cate_gridview);
        waitFor(() -> cates.getAdapter() != null);
        // Grid position 2 opens category 103.
        click(cates, 2);
        assertList("103", "武侠仙侠", nextStarted());
        click((ListView) view.findViewById(R.id.hot_good__listview), 1);
        assertBook("1033", nextStarted());
    }

    @Test
    public void categoryGridsOpenTheirBookList() {
        View view = tab(R.id.category_tab, "category");
        ViewGroup groups = (ViewGroup) view.findViewById(R.id.category_subcate_layout);
        // Two groups are listed; the second is the 女生 group.
        waitFor(() -> groups.getChildCount() == 2);
        View women = groups.getChildAt(1);
        assertEquals("女生", ((TextView) women.findViewById(R.id.category_subcate_title)).getText().toString());
        click((GridView) women.findViewById(R.id.category_subcate_gridview), 1);
        assertList("104", "悬疑灵异", nextStarted());
    }

    @Test
    public void searchHotBooksTypedAndTappedQueriesAndMore() {
        View view = tab(R.id.search_tab, "search");
        ViewGroup flow = (ViewGroup) view.findViewById(R.id.keyword);
        TextView hot = (TextView) view.findViewById(R.id.search_book_two);
        // Waits for both the keyword flow and the hot book to be shown.
        waitFor(() -> flow.getChildCount() > 0 && hot.isShown());
        assertEquals("晚风与你", hot.getText().toString());
        hot.performClick();
        assertBook("1024", nextStarted());

        ListView result = search(view, "神");
        TextView count = (TextView) view.findViewById(R.id.search_result_number);
        // The count text says 12 books, but the list holds 11 rows: ten results plus the view at
        // position 10, which is tapped below to load more and brings the list to 13 rows.
        waitFor(() -> count.getText().toString().equals("共找到12本书") && result.getCount() == 11);
        click(result, 0);
        assertBook("1003", nextStarted());
        result.getAdapter().getView(10, null, result).performClick();
        waitFor(() -> result.getCount() == 13);

        // Tapping a keyword runs it as a search and swaps the keyword flow for the result layout.
        keyword(flow, "Luna").performClick();
        waitFor(() -> count.getText().toString().equals("共找到2本书") && result.getCount() == 3);
        assertTrue(view.findViewById(R.id.search_booklist_layout).isShown());
        assertFalse(flow.isShown());

        // the whole keyword reaches the store: no book has "Luna&"
        search(view, "Luna&");
        waitFor(() -> count.getText().toString().equals("共找到0本书"));
    }

    @Test
    public void emptyOrRepeatedQueryShowsKeywordsAgain() {
        View view = tab(R.id.search_tab, "search");
        ViewGroup flow = (ViewGroup) view.findViewById(R.id.keyword);
        waitFor(() -> flow.getChildCount() > 0);
        TextView count = (TextView) view.findViewById(R.id.search_result_number);
        search(view, "Luna");
        waitFor(() -> count.getText().toString().equals("共找到2本书"));
        // The same query with spaces around it counts as repeated, so the keywords show again
        // instead of results.
        search(view, " Luna ");
        assertTrue(flow.isShown());
        assertFalse(view.findViewById(R.id.search_booklist_layout).isShown());
        // A keyword tap brings the results back, so the empty query below starts from the result
        // layout.
        keyword(flow, "剑").performClick();
        waitFor(() -> view.findViewById(R.id.search_booklist_layout).isShown());
        search(view, "");
        assertTrue(flow.isShown());
        assertFalse(view.findViewById(R.id.search_booklist_layout).isShown());
    }

    private BookMarketActivity open() {
        market = Robolectric.buildActivity(BookMarketActivity.class).setup().get();
        return market;
    }

    private View tab(int id, String tag) {
        open().findViewById(id).performClick();
        // Returns the view of the fragment the tab showed, found by its tag.
        return fragment(tag).getView();
    }

    private Fragment fragment(String tag) {
        return market.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The pager's page at index, found by where the pager lays it out. */
    private static View page(ViewPager pager, int index) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] page = new View[1];
        waitFor(() -> {
            // Nothing is matched until the pager has a width. Page i sits at left i * width; with
            // a width of 320, page 2 starts at 640.
            for (int i = 0; pager.getWidth() > 0 && i < pager.getChildCount(); i++) {
                // Child order is not page order, so the left edge is what identifies the page.
                if (pager.getChildAt(i).getLeft() == index * pager.getWidth()) {
                    page[0] = pager.getChildAt(i);
                }
            }
            return page[0] != null;
        });
        return page[0];
    }

    private static ListView search(View view, String query) {
        ((EditText) view.findViewById(R.id.search_text)).setText(query);
        view.findViewById(R.id.search_icon).performClick();
        return (ListView) view.findViewById(R.id.search_result);
    }

    private static View keyword(ViewGroup flow, String word) {
        for (int i = 0; i < flow.getChildCount(); i++) {
            if (((TextView) flow.getChildAt(i)).getText().toString().equals(word)) {
                return flow.getChildAt(i);
            }
        }
        // A keyword that is not shown fails the test at once, naming the word.
        throw new AssertionError("no keyword " + word);
    }

    private static void click(AdapterView<?> list, int position) {
        // The item view passed is null and the id is the position, so the listeners under test
        // must work from the position alone.
        list.performItemClick(null, position, position);
    }

    private static void assertBook(String bid, Intent intent) {
        assertEquals(BookInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(bid, intent.getStringExtra("bid"));
    }

    private static void assertList(String cid, String name, Intent intent) {
        assertEquals(BookListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(cid, intent.getStringExtra("cid"));
        assertEquals(name, intent.getStringExtra("cate_name"));
    }
}
