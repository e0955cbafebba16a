/*
 * Shows a search screen with a keyword cloud and five featured books loaded at start, plus a paged
 * result list for a typed or tapped query. A new query resets the page counter and replaces the
 * result rows. The list footer, or scrolling to the bottom, fetches the next page and appends it
 * to the same rows. Each fetch is split into a load runnable that stores the server reply in the
 * shared searchBooks field and a post runnable that copies it into mLibBookList and refreshes the
 * adapter, the result count and the list height. Tapping a result or a featured book opens
 * BookInfoActivity with that book's bid.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.SearchBooks;
import com.ixlelin.data.SearchKeyWord;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.ui.adapter.RankingBooksGoodsAdapter;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;
import com.ixlelin.ui.view.KeywordsFlow;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;

public class SearchActivity extends Fragment
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    private EditText mSearchText;
    /**
     * Last raw query sent through doSearch; tapping the icon again with the same text goes back to
     * the keyword view instead of searching again.
     */
    private String mQuery;
    private TextView mResultText;
    private View searchIcon;
    private View searchListLayout;
    private View searchKeyWordLayout;
    private ListView mResultListView;
    private RankingBooksGoodsAdapter mBookAdapter;
    /**
     * Rows the adapter shows: a new search replaces them, each extra page is appended, and
     * onItemClick indexes into them by position.
     */
    private ArrayList<BookInfo> mLibBookList = new ArrayList<BookInfo>();
    /**
     * Static, so the latest reply is shared by every instance of this fragment; each load runnable
     * overwrites it and the matching post runnable reads it.
     */
    public static SearchBooks searchBooks = new SearchBooks();
    private Dialog progressDialog;
    private KeywordsFlow keywordsFlow;

    private TextView search_book_one;
    private TextView search_book_two;
    private TextView search_book_three;
    private TextView search_book_four;
    private TextView search_book_five;
    private TextView search_book_title;

    private View mFooterView;
    protected TextView mFooterText;
    protected ProgressBar mFooterProgress;
    /**
     * Page of the current query: doSearch sets it to 0 and searchReaultMore raises it before each
     * fetch, so the first extra load asks for page 1.
     */
    int mCurrPage = 0;
    /**
     * Replaced by the reply from getSearchKeyWord; the post action in updateData checks it for
     * null before use.
     */
    private SearchKeyWord searchKeyWord = new SearchKeyWord();
    /**
     * URL-encoded form of the current query; doSearch empties it, its load runnable fills it, and
     * later pages reuse it.
     */
    private String querystr;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.search_layout, container, false);
    }

    /**
     * Views are looked up here rather than in onCreateView, because getView() only returns the
     * layout once onCreateView has returned it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mSearchText = (EditText) getView().findViewById(R.id.search_text);
        mResultText = (TextView) getView().findViewById(R.id.search_result_number);
        searchIcon = getView().findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(this);
        searchListLayout = getView().findViewById(R.id.search_booklist_layout);
        searchKeyWordLayout = getView().findViewById(R.id.search_keyword_layout);
        //搜索标签
        keywordsFlow = (KeywordsFlow) getView().findViewById(R.id.keyword);
        keywordsFlow.setDuration(800);
        keywordsFlow.setOnItemClickListener(this);
        //更多按钮
        mFooterView = ((LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.list_footer_more, null);
        // The footer starts visible, showing the "more" text with its progress bar left as the
        // layout sets it.
        mFooterView.setVisibility(View.VISIBLE);
        mFooterText = (TextView)mFooterView.findViewById(R.id.footer_text);
        mFooterProgress = (ProgressBar)mFooterView.findViewById(R.id.footer_progress);
        mFooterText.setText(R.string.more);
        mFooterText.setVisibility(View.VISIBLE);
        //浏览书籍
        mResultListView = (ListView) getView().findViewById(R.id.search_result);
        // Added before setAdapter, which older platform versions require; the footer then counts
        // as the final row of the list.
        mResultListView.addFooterView(mFooterView);
        mFooterView.setOnClickListener(mFooterClickedListener);
        mBookAdapter = new RankingBooksGoodsAdapter(getActivity(), mLibBookList);
        mResultListView.setAdapter(mBookAdapter);
        mResultListView.setOnItemClickListener(this);
        mResultListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
                    // Loads the next page once scrolling stops with the final row, the footer, in
                    // view; e.g. 20 books plus the footer give a count of 21, so a last visible
                    // position of 20 triggers it.
                    if(view.getLastVisiblePosition()==view.getCount()-1) {
                        searchReaultMore();
                    }
                }
            }

        });

        //搜索关键词列表
        search_book_title = (TextView) getView().findViewById(R.id.search_book_title);
        search_book_one = (TextView) getView().findViewById(R.id.search_book_one);
        search_book_two = (TextView) getView().findViewById(R.id.search_book_two);
        search_book_three = (TextView) getView().findViewById(R.id.search_book_three);
        search_book_four = (TextView) getView().findViewById(R.id.search_book_four);
        search_book_five = (TextView) getView().findViewById(R.id.search_book_five);
        search_book_one.setOnClickListener(this);
        search_book_two.setOnClickListener(this);
        search_book_three.setOnClickListener(this);
        search_book_four.setOnClickListener(this);
        search_book_five.setOnClickListener(this);
        // Starts fetching keywords and featured books as soon as the views exist.
        updateData();
        progressDialog = UiHelper.createProgressDialog(getActivity(), "正在搜索", "");
    }

    private View.OnClickListener mFooterClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
           searchReaultMore();
        }
    };

    /**
     * Fetches the next page of the current query and appends it; it shows both the footer spinner
     * and the progress dialog, and the post runnable restores the footer text and dismisses the
     * dialog.
     */
    private void searchReaultMore() {
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText(R.string.loading);
        mCurrPage++;
        progressDialog.show();

        Runnable loadAction = new Runnable() {
            @Override
            public void run() {
                // Reuses the encoded querystr stored by the last doSearch, so later pages stay on
                // the same query.
                searchBooks = NetworkDataProvider.getSearchBookList(getActivity(), querystr,
                        mCurrPage);
            }
        };
        Runnable postAction = new Runnable() {
            @Override
            public void run() {
                // The adapter reads the rows on the UI thread, so they change here.
                if (searchBooks.list != null) {
                    // Appends rather than replaces; a reply with a null list keeps the existing
                    // rows, but the count text still updates.
                    mLibBookList.addAll(searchBooks.list);
                }
                mResultText.setText(String.format(getActivity().getString(R.string.search_result), searchBooks.total));
                mBookAdapter.notifyDataSetChanged();
                // Recomputed after each append because the list height is fixed to the sum of its
                // row heights.
                setListViewHeightBasedOnChildren(mResultListView);
                progressDialog.dismiss();
                mFooterProgress.setVisibility(View.GONE);
                mFooterText.setText(R.string.more);
            }
        };
        // The post runnable reads searchBooks, so it relies on running after the load runnable.
        UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
    }

    /**
     * The load runnable stores the reply in searchKeyWord; the post runnable refills the keyword
     * cloud and the featured-book row from it.
     */
    private void updateData() {

        Runnable loadAction = new Runnable() {
            public void run() {

                getSearchKeyWord();
            }
        };

        Runnable postAction = new Runnable() {
            public void run() {

                if(searchKeyWord!=null){
                    keywordsFlow.rubAllViews();
                    feedKeywordsFlow(keywordsFlow, searchKeyWord.keywords);
                    keywordsFlow.go2Show(KeywordsFlow.ANIMATION_IN);
                    // Featured books show only when exactly five arrive; any other count hides the
                    // heading and leaves the five book views as they were.
                    if (searchKeyWord.keybooks!=null&&searchKeyWord.keybooks.length == 5) {
                        search_book_one.setText(searchKeyWord.keybooks[0].bookname);
                        search_book_two.setText(searchKeyWord.keybooks[1].bookname);
                        search_book_three.setText(searchKeyWord.keybooks[2].bookname);
                        search_book_four.setText(searchKeyWord.keybooks[3].bookname);
                        search_book_five.setText(searchKeyWord.keybooks[4].bookname);
                        search_book_one.setVisibility(View.VISIBLE);
                        search_book_two.setVisibility(View.VISIBLE);
                        search_book_three.setVisibility(View.VISIBLE);
                        search_book_four.setVisibility(View.VISIBLE);
                        search_book_five.setVisibility(View.VISIBLE);
                        search_book_title.setVisibility(View.VISIBLE);
                    }else {
                        search_book_title.setVisibility(View.GONE);
                    }
                }
            }
        };
        UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
    }

    public void getSearchKeyWord(){
        searchKeyWord =  NetworkDataProvider.getSearchKeyWord(getActivity());
    }

    /**
     * Feeds every keyword into the cloud in array order.
     */
    private static void feedKeywordsFlow(KeywordsFlow keywordsFlow, String[] arr) {
        Random random = new Random();
        for (int i = 0; i < arr.length; i++) {
            random.nextInt(arr.length - 1);
            keywordsFlow.feedKeyword(arr[i]);
        }
    }

    /**
     * Handles the search icon, the five featured books, and any other TextView as a keyword tap.
     */
    @Override
    public void onClick(View v) {
        // The keyboard is hidden for every click before dispatching.
        hiddenSoftInput();
        if (v == searchIcon) {
            String query = mSearchText.getText().toString().trim();
            // Empty text or a repeat of mQuery returns to the keyword view; e.g. searching "java"
            // twice shows results the first time and the keyword cloud the second.
            if (TextUtils.isEmpty(query) || query.equals(mQuery)) {
                searchKeyWordLayout.setVisibility(View.VISIBLE);
                searchListLayout.setVisibility(View.GONE);
            } else {
                mQuery = query;
                doSearch(mQuery);
            }
        } else if (v == search_book_one) {
            // Each featured view maps to the same index in keybooks, and that entry's bid is
            // passed as the "bid" extra.
            if (searchKeyWord.keybooks[0] != null) {
                String bookid = searchKeyWord.keybooks[0].bid;

                Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                intent.putExtra("bid", bookid);
                startActivity(intent);
            }
        } else if (v == search_book_two) {
            if (searchKeyWord.keybooks[1] != null) {
                String bookid = searchKeyWord.keybooks[1].bid;

                Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                intent.putExtra("bid", bookid);
                startActivity(intent);
            }
        } else if (v == search_book_three) {
            if (searchKeyWord.keybooks[2] != null) {
                String bookid = searchKeyWord.keybooks[2].bid;
                Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                intent.putExtra("bid", bookid);
                startActivity(intent);
            }
        } else if (v == search_book_four) {
            if (searchKeyWord.keybooks[3] != null) {
                String bookid = searchKeyWord.keybooks[3].bid;
                Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                intent.putExtra("bid", bookid);
                startActivity(intent);
            }
        } else if (v == search_book_five) {
            if (searchKeyWord.keybooks[4] != null) {
                String bookid = searchKeyWord.keybooks[4].bid;
                Intent intent = new Intent(getActivity(), BookInfoActivity.class);
                intent.putExtra("bid", bookid);
                startActivity(intent);
            }
        } else if (v instanceof TextView) {
            // The untrimmed text is kept as mQuery; doSearch trims it only when encoding.
            String query = ((TextView) v).getText().toString();
            Log.e("Search", query);
            mQuery = query;
            doSearch(mQuery);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight into mLibBookList because the list has no header rows.
        BookInfo book = mLibBookList.get(position);
        Intent intent = new Intent(getActivity(), BookInfoActivity.class);
        intent.putExtra("bid", book.bid);
        startActivity(intent);
    }

    /**
     * Switches from the keyword view to the result list after a new search and shows the total
     * count from searchBooks.
     */
    private void updateView() {
        mSearchText.clearFocus();
        mResultText.setText(String.format(getActivity().getString(R.string.search_result), searchBooks.total));
        mBookAdapter.notifyDataSetChanged();
        setListViewHeightBasedOnChildren(mResultListView);
        searchListLayout.setVisibility(View.VISIBLE);
        searchKeyWordLayout.setVisibility(View.GONE);
        progressDialog.dismiss();
    }

    private void hiddenSoftInput() {
        InputMethodManager im = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        View focus = getActivity().getCurrentFocus();
        // There is nothing to hide when no view in the activity holds focus.
        if (focus != null) {
            im.hideSoftInputFromWindow(focus.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Starts a fresh query at page 0; its load runnable encodes and fetches, and its post runnable
     * replaces the rows and calls updateView.
     */
    private void doSearch(final String query) {

        mCurrPage = 0;
        querystr = "";
        progressDialog.show();
        mResultText.setVisibility(View.VISIBLE);
        // The count label shows the searching text until the reply arrives.
        mResultText.setText(getString(R.string.searching));
        Runnable loadDataAction = new Runnable() {
            @Override
            public void run() {
                querystr = query;
                try {
                    // The request gets the trimmed query URL-encoded as UTF-8, not the typed text.
                    querystr = URLEncoder.encode(query.trim(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Requests mCurrPage, which was reset to 0 above.
                searchBooks = NetworkDataProvider.getSearchBookList(getActivity(),
                        querystr, mCurrPage);
            }
        };

        Runnable updateUIAction = new Runnable() {
            @Override
            public void run() {
                // The adapter reads the rows on the UI thread, so they change here.
                if (searchBooks.list != null) {
                    // Cleared only when a list arrives, so a reply without a list keeps the
                    // previous query's rows while the count changes.
                    mLibBookList.clear();
                    mLibBookList.addAll(searchBooks.list);
                }
                updateView();
            }
        };
        UIUtils.runWithoutMessage(getActivity(), loadDataAction, updateUIAction);
    }

    /**
     * Umeng page tracking is paired: onResume starts the "MainScreen" page and onPause ends it.
     */
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("MainScreen");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
    }

    /**
     * Sizes the list to show every row at once by summing each row's measured height plus one
     * divider between each pair; e.g. three rows of 100px with 2px dividers give 300 + 2*2 = 304.
     */
    public  void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int totalHeight = 0;
            // The count comes from the list's adapter, which wraps mBookAdapter because of the
            // footer, so it includes the footer row.
            int cout = listAdapter.getCount();
            for (int i = 0; i < cout; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // A null row aborts the method and leaves the height unchanged.
                if(listItem == null) {
                    return;
                }
                // measure(0, 0) passes UNSPECIFIED for both dimensions, so each row reports its
                // natural height.
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight();
            }
            // The margin cast below needs these params to be MarginLayoutParams, so the list must
            // sit in a parent whose params support margins.
            ViewGroup.LayoutParams params = listView.getLayoutParams();

            params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
            ((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
            listView.setLayoutParams(params);
        }
    }

}
