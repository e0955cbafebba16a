/*
 * Fragment that shows a grid of hot categories and a list of ranked books, loaded from
 * NetworkDataProvider.getHotBookList. updateData creates and shows a progress dialog. It then
 * passes a load runnable and a post runnable to UIUtils.runWithoutMessage. The load runnable fills
 * hotBookLists, and the post runnable builds both adapters from it and dismisses the dialog. When
 * the result is null, a retry view is shown instead; clicking it hides the view and repeats the
 * load. Item clicks index back into hotBookLists by position to open BookListActivity or
 * BookInfoActivity with the chosen id.
 */
package com.ixlelin.ui.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.RankingBookList;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.ui.adapter.HotBookSubcateAdapter;
import com.ixlelin.ui.adapter.RankingBooksGoodsAdapter;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;

public class RankingBooksActivity extends Fragment {
	private View tryItAgain;
	private ScrollView mscrollview;
	int positionY;
	private Dialog progressDialog;
	/**
	 * Written by downloadDate and read by updateView and both item listeners; it stays null after
	 * a failed load.
	 */
	private RankingBookList hotBookLists;
	View viewPage;
	private int currentIndex;
	private int index;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ranking_books_main_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// InitView calls getView(), which returns the view from onCreateView, so it runs here
		// rather than in onCreate.
		InitView();
		progressDialog = UiHelper.createProgressDialog(getActivity(), "正在加载", "");
		updateData();
	}
	
	private void updateData() {
		// Each call builds a new dialog, so postAction and onPause act on the one from the latest
		// load.
		progressDialog = UiHelper.createProgressDialog(getActivity(), "正在加载", "");
		progressDialog.show();
		final Runnable loadAction = new Runnable() {

			@Override
			public void run() {
				downloadDate();

			}
		};
		final Runnable postAction = new Runnable() {

			@Override
			public void run() {
				updateView();
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		// Runs loadAction, then postAction; postAction touches views and dismisses the dialog.
		UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
	}


	private void InitView() {
		LayoutInflater lf = LayoutInflater.from(getActivity());
		FrameLayout frameLayout = (FrameLayout) getView().findViewById(R.id.ranking_layout_id);
		viewPage = lf.inflate(R.layout.ranking_books_man_layout, null);
		frameLayout.addView(viewPage);
		
		tryItAgain = getView().findViewById(R.id.try_it_again);
		tryItAgain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// On a retry, the try-again view is hidden immediately; updateView shows it again
				// if the new result is also null.
				updateData();
				tryItAgain.setVisibility(View.GONE);
			}
		});
	}


	private void downloadDate() {
		hotBookLists = NetworkDataProvider.getHotBookList(getActivity());
	}

	private void updateView() {
		// A null result leaves the grid and list as they were and only reveals the retry view.
		if (hotBookLists != null) {

			GridView hotBooksCatesGridView = (GridView) viewPage.findViewById(R.id.hot_book_cate_gridview);
			viewPage.findViewById(R.id.hot_book_cate).setVisibility(View.VISIBLE);
			hotBooksCatesGridView.setFocusable(false);
			hotBooksCatesGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			HotBookSubcateAdapter hotBooksCatesAdapter = new HotBookSubcateAdapter(
					getActivity(), hotBookLists.subCateList);
			hotBooksCatesGridView.setAdapter(hotBooksCatesAdapter);
			hotBooksCatesGridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// subCateList is an array indexed directly by the clicked position. Categories
					// with a null catId ignore the click.
					String cid = hotBookLists.subCateList[position].catId;
					if(cid != null){
						Intent intent = new Intent(getActivity(), BookListActivity.class);
						intent.putExtra("cate_name", hotBookLists.subCateList[position].catName);
						intent.putExtra("cid", cid);
						startActivity(intent);
					}
				}
			});

			// 热门图书列表
			ListView hotBooksGoodListView = (ListView) viewPage.findViewById(R.id.hot_good__listview);
			hotBooksGoodListView.setFocusable(false);

			RankingBooksGoodsAdapter hotBooksGoodsAdapter = new RankingBooksGoodsAdapter(
					getActivity(), hotBookLists.bookList);
			hotBooksGoodListView.setAdapter(hotBooksGoodsAdapter);
			hotBooksGoodListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

			hotBooksGoodListView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// bookList is a List read by position; the bid is passed on without a null
					// check.
					String bid = hotBookLists.bookList.get(position).bid;
					Intent intent = new Intent(getActivity(), BookInfoActivity.class);
					intent.putExtra("bid", bid);
					startActivity(intent);
				}
			});

		} else {
			tryItAgain.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen"); // 统计页面
	}

	@Override
	public void onPause() {
		super.onPause();
		// progressDialog is assigned in onActivityCreated, so it is set by the time onPause runs.
		// The dialog is dismissed here so it does not stay showing while the fragment is paused.
		if (progressDialog.isShowing())
			progressDialog.dismiss();
		// Closes the "MainScreen" page started in onResume; the two names must match for the page
		// to be paired.
		MobclickAgent.onPageEnd("MainScreen");
	}
}
