/*
 * Fragment that downloads the store's category tree and lays it out as one titled grid per
 * subcategory. Tapping a category opens BookListActivity with that category's name and id.
 * onActivityCreated calls initView first, which wires the retry view and inflates viewPage0. It
 * then creates the progress dialog and calls updateData. updateData's loadAction stores the result
 * in catebookList, and its postAction calls updateView and dismisses the dialog. A null result
 * shows the retry view, which starts the load again.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.CategoryBookList;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.ui.adapter.CategoryAdapter;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;

public class CategoryBooksActivity extends Fragment {

    private int index;
    private int currentIndex;
    private Dialog progressDialog;
    private View tryItAgain;
    /**
     * Holds the last download, or null before the first one finishes and after a failed one.
     * updateView and the grid clicks both read it.
     */
    private CategoryBookList catebookList = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.category_main_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        progressDialog = UiHelper.createProgressDialog(getActivity(), "正在加载", "");
        updateData();
    }

    // 获取数据
    private void updateData() {
        // progressDialog is created in onActivityCreated, so updateData may run only after that
        // point. The first load and the retry button both come later.
        progressDialog.show();
        Runnable loadAction = new Runnable() {
            @Override
            public void run() {
                downloadData();
            }
        };
        Runnable postAction = new Runnable() {
            @Override
            public void run() {
                updateView();
                // onPause may already have dismissed the dialog.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };
        UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
    }

    protected void downloadData() {
        catebookList = NetworkDataProvider.getStoreBookList(getActivity());
    }

    public void updateView() {
        // On failure only the retry view changes. Views from an earlier successful load are left
        // in place.
        if (catebookList == null) {
            tryItAgain.setVisibility(View.VISIBLE);
        } else {
            View cateSubView;
            TextView textViewTitle;
            GridView categorySubcateGridview;
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // The layout is looked up inside viewPage0, so initView must have run before the first
            // load finishes.
            LinearLayout subcateLayout = (LinearLayout) viewPage0.findViewById(R.id.category_subcate_layout);

            CategoryBookList bookList = catebookList;
            int subcateSize = bookList.subcates.size();
            // One inflated item is appended per subcategory. For example, 3 subcategories add 3
            // views. Existing children are not removed first.
            for (int j = 0; j < subcateSize; j++) {
                final CategoryBookList.SubCategory subCate = bookList.subcates.get(j);
                cateSubView = inflater.inflate(R.layout.category_subcate_item, null);
                textViewTitle = (TextView) cateSubView.findViewById(R.id.category_subcate_title);
                textViewTitle.setText(subCate.subCateName);
                categorySubcateGridview = (GridView) cateSubView.findViewById(R.id.category_subcate_gridview);
                categorySubcateGridview.setAdapter(new CategoryAdapter(getActivity(), subCate.cates));
                // A transparent selector removes the grid's pressed highlight.
                categorySubcateGridview.setSelector(new ColorDrawable(Color.TRANSPARENT));
                categorySubcateGridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        if (catebookList != null) {
                            // position indexes subCate.cates, the same list the grid's adapter was
                            // built from. A null cateId opens nothing.
                            String cid = subCate.cates.get(position).cateId;
                            if (cid != null) {
                                Intent intent = new Intent(getActivity(), BookListActivity.class);
                                intent.putExtra("cate_name", subCate.cates.get(position).cateName);
                                intent.putExtra("cid", cid);
                                CategoryBooksActivity.this.startActivity(intent);
                            }
                        }
                    }
                });
                // Each item fills the layout's width, and its height wraps its grid.
                subcateLayout.addView(cateSubView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("MainScreen");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the show in updateData. postAction checks isShowing, so it does not dismiss
        // the dialog a second time.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        MobclickAgent.onPageEnd("MainScreen");
    }

    View viewPage0;

    private void initView() {
        // The retry view starts a new download and hides itself. updateView shows it again if the
        // result is null.
        tryItAgain = getView().findViewById(R.id.try_it_again);
        tryItAgain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                updateData();
                tryItAgain.setVisibility(View.GONE);
            }
        });
        FrameLayout layout = (FrameLayout) getView().findViewById(R.id.category_layout);
        // Inflated without a parent and then added to the frame. updateView looks up its
        // subcategory layout.
        viewPage0 = LayoutInflater.from(getActivity()).inflate(R.layout.category_man_layout, null);
        layout.addView(viewPage0);

    }
}
