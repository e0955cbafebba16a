/*
 * Shows the books of one category, given by the "cid" and "cate_name" intent extras, as a list
 * that grows one page at a time, and manages a monthly book-bag subscription button for that
 * category. onCreate builds the views through setupViews and then starts the first load with
 * updateData. Each later load comes from scrolling to the bottom or tapping the footer: it raises
 * mCurrPage and calls updateData again. updateData's loadAction leaves its results in fields, and
 * its postAction reads them to append rows and update the footer. buyStatus is shared by the
 * loader, the button and onResume: it starts at -2, is filled by UserConfig.isMonthBuy, and is
 * replaced by doMonthBuy or cancelMonthBuy.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.UserConfig;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.ui.adapter.RankingBooksGoodsAdapter;
import com.ixlelin.ui.util.UIUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.client.ClientProtocolException;

public class BookListActivity extends Activity {
    /**
     * Page size passed to NetworkDataProvider.getBookList on every load.
     */
    private static final int COUNT = 10;
    /**
     * Page index sent with each load. It starts at 0, is raised before each further load, and is
     * stepped back by loadData when a fetch returns null.
     */
    protected int mCurrPage = 0;
    /**
     * Backs the adapter. Rows are only appended, in postAction, and never removed.
     */
    protected ArrayList<BookInfo> mLibBookList = new ArrayList<BookInfo>();
    protected ListView mLibBooksView;
    protected RankingBooksGoodsAdapter mBookListAdapter;
    protected View mEmptyView;
    protected View mFooterView;
    protected ProgressBar mFooterProgress;
    protected TextView mFooterText;
    private View buyBookBagsLayout;
    /**
     * Taken from the int "price" extra and widened to float. The buy layout is shown only when it
     * is above zero.
     */
    private float bookBagPrice;

    private TextView buyBookBags;
    private String cid;
    protected ImageView mBackImageView;
    /**
     * -2 means the status has not been fetched yet. 0, 1 and -1 are the cases handled in
     * setupBookBagsBtn and in the buy button's click handler.
     */
    private int buyStatus = -2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.booklist_layout);
        setupViews();
        updateData();
    }

    // 打开页面时刷新书包按钮显示
    private void setupBookBagsBtn() {
        // Visibility depends only on the price. With no "price" extra it is -1, so the layout is
        // hidden, but the text below is still set.
        if (bookBagPrice > 0) {
            buyBookBagsLayout.setVisibility(View.VISIBLE);
        } else {
            buyBookBagsLayout.setVisibility(View.GONE);
        }
        try {
            // The status is queried only while it is still -2. A failed query leaves -2, so the
            // next call retries, and no branch below matches, so the button text stays as it was.
            if (buyStatus == -2) {
                buyStatus = UserConfig.isMonthBuy(cid);
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (buyStatus == 0) {// 未订购
            String contect = getResources().getString(R.string.buy_bookbag);
            // The string is formatted with bookBagPrice, which is a float, so the resource's
            // placeholder must accept a float.
            buyBookBags.setText(String.format(contect, bookBagPrice));
        } else if (buyStatus == 1) {// 已订购
            String contect = getResources().getString(R.string.deal_bookbag);
            buyBookBags.setText(contect);
        } else if (buyStatus == -1) {// 未登陆
            String contect = getResources().getString(R.string.unlogin);
            buyBookBags.setText(String.format(contect, bookBagPrice));
            // A -1 status also drops the stored login.
            UserConfig.removeLoginUser(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(BookListActivity.this);
        // 打开页面时刷新书包按钮显示
        setupBookBagsBtn();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(BookListActivity.this);
    }

    private void setupViews() {
        TextView back = (TextView) findViewById(R.id.title_bar_left);
        back.setVisibility(View.VISIBLE);
        back.setText(R.string.back);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView title = (TextView) findViewById(R.id.title_bar_title);
        title.setVisibility(View.VISIBLE);
        title.setText(getIntent().getStringExtra("cate_name"));
        TextView bookbagContent = (TextView) findViewById(R.id.bookbag_content);
        bookbagContent.setText(getResources().getString(R.string.bookbag_content));

        mLibBooksView = (ListView) findViewById(R.id.book_list_listview);
        // Added as a sibling of the list inside the list's parent. It becomes the list's empty
        // view only when a load leaves the list empty. Tapping it hides it and retries the current
        // page.
        mEmptyView = LayoutInflater.from(this).inflate(R.layout.connection_error_empty_view, null);
        ((ViewGroup) mLibBooksView.getParent()).addView(mEmptyView);
        mEmptyView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mEmptyView.setVisibility(View.GONE);
                updateData();
            }
        });
        mFooterView = LayoutInflater.from(this).inflate(R.layout.list_footer_more, null);
        mFooterText = (TextView) mFooterView.findViewById(R.id.footer_text);
        mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.footer_progress);
        // The footer starts in the loading state because onCreate's first updateData is already
        // running.
        mFooterProgress.setVisibility(View.VISIBLE);
        mFooterText.setText(R.string.loading);
        mFooterView.setOnClickListener(mFooterClickedListener);
        mLibBooksView.addFooterView(mFooterView);
        mLibBooksView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // getCount includes the footer. For example, with 10 books the count is 11, so the
                // load fires when position 10, the footer, is the last one visible. isLoading
                // keeps a second scroll from starting an overlapping load.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoading) {
                    mFooterProgress.setVisibility(View.VISIBLE);
                    mFooterText.setText(R.string.loading);
                    mCurrPage++;
                    updateData();
                }
            }
        });
        mBookListAdapter = new RankingBooksGoodsAdapter(this, mLibBookList);
        mLibBooksView.setAdapter(mBookListAdapter);
        mLibBooksView.setOnItemClickListener(mOnBookClickListener);
        buyBookBags = (TextView) findViewById(R.id.buy_bookbags);
        cid = getIntent().getStringExtra("cid");
        // getIntExtra gives -1 when the extra is absent.
        bookBagPrice = getIntent().getIntExtra("price", -1);
        // 判断该分类是否显示书包按钮
        buyBookBagsLayout = findViewById(R.id.buy_layout);
        buyBookBags.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The action depends on the status at the moment of the click. While the status is
                // still -2, a tap does nothing.
                if (buyStatus == 1) {// 如果已经订购
                    AlertDialog dialog = new AlertDialog.Builder(BookListActivity.this).setTitle(R.string.cancel_buy_book_title)
                            .setMessage(R.string.cancel_buy_book_content)
                            .setPositiveButton(BookListActivity.this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The returned status replaces buyStatus whatever its value. Only
                                // 0 shows the success toast and redraws the button. An exception
                                // leaves buyStatus unchanged.
                                buyStatus = UserConfig.cancelMonthBuy(cid);
                                if (buyStatus == 0) {
                                    Toast.makeText(BookListActivity.this, "退订成功", Toast.LENGTH_LONG).show();
                                    setupBookBagsBtn();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(BookListActivity.this, "退订失败，请重新退订", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(BookListActivity.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    dialog.show();
                } else if (buyStatus == 0) {// 如果没有订购
                    AlertDialog dialog = new AlertDialog.Builder(BookListActivity.this).setTitle(R.string.buy_book_title)
                            .setMessage(String.format(BookListActivity.this.getString(R.string.buy_book_content), bookBagPrice))
                            .setPositiveButton(BookListActivity.this.getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Mirrors the cancel path: the result is stored, and only 1 counts
                                // as success and redraws the button.
                                buyStatus = UserConfig.doMonthBuy(cid);
                                if (buyStatus == 1) {
                                    Toast.makeText(BookListActivity.this, "订购成功", Toast.LENGTH_LONG).show();
                                    setupBookBagsBtn();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(BookListActivity.this, "订购失败，请重新订购", Toast.LENGTH_LONG).show();
                            }
                        }
                    }).setNegativeButton(BookListActivity.this.getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
                    dialog.show();
                } else if (buyStatus == -1) {// 未登陆
                    startActivity(new Intent(BookListActivity.this, MyAccountActivity.class));
                }
            }
        });
    }

    private AdapterView.OnItemClickListener mOnBookClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position indexes mLibBookList directly, in the same order the adapter was given.
            BookInfo book = mLibBookList.get(position);
            Intent intent = new Intent(BookListActivity.this, BookInfoActivity.class);
            intent.putExtra("bid", book.bid);
            startActivity(intent);
        }
    };

    private View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };

    private View.OnClickListener mFooterClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Without this guard, a tap during a load would raise mCurrPage a second time and skip
            // a page.
            if (isLoading) {
                return;
            }
            mFooterProgress.setVisibility(View.VISIBLE);
            mFooterText.setText(R.string.loading);
            mCurrPage++;
            updateData();
        }
    };
    /**
     * Written by loadAction and read by postAction to decide whether to drop the footer.
     */
    boolean isEnd = false;
    /** True from the start of a load until its postAction, so that loads never overlap. */
    private boolean isLoading = false;
    /**
     * The page loadData fetched, added to mLibBookList by postAction: the adapter's list may change
     * only on the UI thread.
     */
    private ArrayList<BookInfo> newBooks;

    // 加载数据
    private boolean loadData() {
        boolean isEnd = false;
        // A null result leaves the list unchanged, steps a later page back and returns false, so
        // the footer asks for that page again. An empty page marks the end.
        ArrayList<BookInfo> books = NetworkDataProvider.getBookList(this, cid, mCurrPage, COUNT);
        if (books != null) {
            if (books.size() == 0) {
                isEnd = true;
            } else {
                // Held here rather than added to mLibBookList, so that the adapter's list changes
                // only in postAction.
                newBooks = books;
                isEnd = false;
            }
        } else if (mCurrPage > 0) {
            mCurrPage--;
        }
        return isEnd;
    }

    // 更新数据
    private void updateData() {
        // isLoading is set before the work is handed off, so the footer and the scroll listener
        // ignore requests until postAction clears it.
        isEnd = false;
        isLoading = true;
        Runnable loadAction = new Runnable() {
            @Override
            public void run() {
                // 更新数据前检验用户的订购状态
                if (buyStatus == -2) {
                    try {
                        buyStatus = UserConfig.isMonthBuy(cid);
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The subscription status is fetched before the page, so postAction can see
                // whether that query succeeded.
                isEnd = loadData();
            }
        };
        Runnable postAction = new Runnable() {
            @Override
            public void run() {
                isLoading = false;
                // newBooks is null after a failed or empty page, so nothing is appended. Clearing
                // it keeps the next postAction from adding the same page twice.
                if (newBooks != null) {
                    mLibBookList.addAll(newBooks);
                    newBooks = null;
                }
                // An empty page removes the footer, so it can no longer be tapped to ask for more.
                if (isEnd) {
                    mFooterView.setVisibility(View.GONE);
                    mLibBooksView.removeFooterView(mFooterView);
                }
                // A status still at -2 means the query in loadAction failed, so setupBookBagsBtn
                // tries again here.
                if (buyStatus == -2) {
                    setupBookBagsBtn();
                }
                // With rows present, the footer returns to its "more" state and the adapter is
                // refreshed. With none, the error view is attached as the list's empty view.
                if (mLibBookList.size() != 0) {
                    mFooterProgress.setVisibility(View.GONE);
                    mFooterText.setText(R.string.more);
                    mBookListAdapter.notifyDataSetChanged();
                } else {
                    mLibBooksView.setEmptyView(mEmptyView);
                }
            }
        };
        UIUtils.runWithoutMessage(BookListActivity.this, loadAction, postAction);
    }
}
