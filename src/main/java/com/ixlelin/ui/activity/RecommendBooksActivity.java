/*
 * Shows a banner gallery above a four-page pager of recommended-book categories, with a radio
 * group kept in step with the pager. onActivityCreated builds the views, then loads page
 * currentIndex behind a progress dialog and loads pages 1 to 3 without one. Each load gives
 * UIUtils.runWithoutMessage a load action (loadBanner, then downloadData) and a post action
 * (updateView, then dismiss the dialog). All loads share bookBanner, the per-page
 * recommendBookList slots and currentIndex, which both listeners write. When a load leaves data
 * null, retry views appear that call updateData again.
 */
package com.ixlelin.ui.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.AlarmItem;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.data.RecommendBookList;
import com.ixlelin.http.json.NetworkDataProvider;
import com.ixlelin.image.loader.ImageDownloader;
import com.ixlelin.ui.adapter.BooksGalleryAdapter;
import com.ixlelin.ui.adapter.RankingBooksGoodsAdapter;
import com.ixlelin.ui.util.IntentUtils;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;
import com.ixlelin.ui.view.BooksGallery;

import java.util.ArrayList;

/**
 * Extends Fragment, so every view lookup goes through getView(), which returns the layout only
 * after onCreateView has inflated it.
 */
public class RecommendBooksActivity extends Fragment {
	private GridView recommendGridView;
	private GridView recommendNewGridView;
	private BooksGallery booksGallery;
	private ArrayList<AlarmItem> alarmItems;
	/**
	 * Holds one slot per pager page, indexed 0 to 3; null means not loaded yet or the fetch
	 * returned nothing, which both onPageSelected and updateView test.
	 */
	private RecommendBookList[] recommendBookList = new RecommendBookList[4];// 栏目本数
	private View recommendTitleLayout;
	private TextView recommendTextView;
	private View recommendNewTitleLayout;
	private TextView recommendNewTextView;
	private Dialog progressDialog;
	/**
	 * Fetched once and kept; whether it is null decides if updateView shows the radio group or the
	 * page-wide retry view.
	 */
	private BookInfo[] bookBanner;
	private View alarmLayout;
	/**
	 * Created only on the first updateView that has a banner, so the gallery's adapter and click
	 * listener are set once.
	 */
	private BooksGalleryAdapter mAdapter;
	private View tryItAgain;
	private ViewPager mPager;
	/**
	 * The four page views are inflated once and owned here; the pager adapter attaches and
	 * detaches these same instances, so each keeps its list between visits.
	 */
	private View viewList[];
	private RecommentCateBookAdapter[] recommendAdapter = new RecommentCateBookAdapter[4];
	/**
	 * Page on screen, written by both the pager and radio listeners; the global retry reloads it,
	 * and updateView resizes the pager only for this page.
	 */
	private int currentIndex = 0;
	private RadioGroup radioGroup;
	private ScrollView scrollView;
	boolean isSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.recommend_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		progressDialog = UiHelper.createProgressDialog(getActivity(), "正在加载", "");
		updateData(false, currentIndex);
		// Prefetches the remaining pages with pre set to true, so no dialog is shown for them.
		for (int i = 1; i < 4; i++) {
			updateData(true, i);
		}
	}

	/**
	 * pre true marks a prefetch that skips showing the dialog; the post action still dismisses any
	 * showing dialog, whichever page it loaded.
	 */
	private void updateData(Boolean pre, final int curIndex) {
		if (!pre) {
			progressDialog.show();
		}
		Runnable loadAction = new Runnable() {
			public void run() {
				loadBanner();
				downloadData(curIndex);
			}
		};
		// Must run after loadAction, since updateView reads the recommendBookList slot that
		// downloadData just filled.
		Runnable postAction = new Runnable() {
			public void run() {
				updateView(curIndex);
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		};
		UIUtils.runWithoutMessage(getActivity(), loadAction, postAction);
	}

	private void initView() {
		scrollView = (ScrollView) getView().findViewById(R.id.recoment_scrollview);

		initBooksGallery();
		this.mPager = (ViewPager) getView().findViewById(R.id.vPager);
		LayoutInflater lf = LayoutInflater.from(getActivity());
		View viewPage0 = lf.inflate(R.layout.free_booklist_layout, null);
		View viewPage1 = lf.inflate(R.layout.free_booklist_layout, null);
		View viewPage2 = lf.inflate(R.layout.free_booklist_layout, null);
		View viewPage3 = lf.inflate(R.layout.free_booklist_layout, null);

		viewList = new View[4];
		viewList[0] = viewPage0;
		viewList[1] = viewPage1;
		viewList[2] = viewPage2;
		viewList[3] = viewPage3;
		// Returns the prebuilt view itself as the page key, so isViewFromObject is a plain
		// identity check.
		PagerAdapter pagerAdapter = new PagerAdapter() {
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			public int getCount() {
				return viewList.length;
			}

			// Removes the cached view from the pager only; it stays in viewList and is added back
			// by instantiateItem.
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList[position]);
			}

			public int getItemPosition(Object object) {
				return super.getItemPosition(object);
			}

			public Object instantiateItem(ViewGroup container, int position) {
				((ViewPager) container).addView(viewList[position]);
				return viewList[position];
			}
		};
		mPager.setAdapter(pagerAdapter);
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			public void onPageScrollStateChanged(int state) {

			}

			// Checks the matching radio button and reloads the page behind the dialog only if its
			// slot is still null. For example, swiping to page 2 after its prefetch returned null
			// calls updateData(false, 2).
			public void onPageSelected(int position) {
				switch (position) {
				case 0:
					currentIndex = 0;
					radioGroup.check(R.id.city_bt);
					if (recommendBookList[currentIndex] == null) {
						updateData(false, currentIndex);
					}
					break;
				case 1:
					currentIndex = 1;
					radioGroup.check(R.id.fantasy_bt);
					if (recommendBookList[currentIndex] == null) {
						updateData(false, currentIndex);
					}
					break;
				case 2:
					currentIndex = 2;
					radioGroup.check(R.id.romantic_bt);
					if (recommendBookList[currentIndex] == null) {
						updateData(false, currentIndex);
					}
					break;
				case 3:
					currentIndex = 3;
					radioGroup.check(R.id.officialdom_bt);
					if (recommendBookList[currentIndex] == null) {
						updateData(false, currentIndex);
					}
					break;
				default:
					break;
				}
			}
		};
		mPager.setOnPageChangeListener(onPageChangeListener);
		mPager.setCurrentItem(0);
		radioGroup = (RadioGroup) getView().findViewById(R.id.rg_main_btns);
		// Moves the pager to the chosen page; the pager's listener then checks the same button, so
		// pager and group end on one selection.
		RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.city_bt:
					currentIndex = 0;
					mPager.setCurrentItem(currentIndex);
					break;
				case R.id.fantasy_bt:
					currentIndex = 1;
					mPager.setCurrentItem(currentIndex);
					break;
				case R.id.romantic_bt:
					currentIndex = 2;
					mPager.setCurrentItem(currentIndex);
					break;
				case R.id.officialdom_bt:
					currentIndex = 3;
					mPager.setCurrentItem(currentIndex);
					break;
				default:
					break;
				}
			}
		};
		// 设置RadioGroup的选项变化监听器
		radioGroup.setOnCheckedChangeListener(onCheckedChangeListener);

		// Retries the current page; loadBanner also fetches the banner again while it is still
		// null.
		tryItAgain = getView().findViewById(R.id.try_it_again);
		tryItAgain.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateData(false, currentIndex);
				tryItAgain.setVisibility(View.GONE);
			}
		});

	}

	private void initBooksGallery() {
		booksGallery = (BooksGallery) getView().findViewById(R.id.recommend_content);
	}

	/**
	 * Fetches only while bookBanner is null, so a null result is retried on the next load and a
	 * real result is reused for the fragment's lifetime.
	 */
	public void loadBanner() {
		if (bookBanner == null) {
			bookBanner = NetworkDataProvider.getBannerList(getActivity());
		}
	}

	/**
	 * The page index is passed as-is to the provider; a null result leaves the slot null, which
	 * updateView treats as a failed load.
	 */
	public void downloadData(int page) {
		recommendBookList[page] = NetworkDataProvider.getRecommendBookList(getActivity(), page);
	}

	public void updateView(int curIndex) {
		if (bookBanner != null) {
			radioGroup.setVisibility(View.VISIBLE);
			if (mAdapter == null) {
				mAdapter = new BooksGalleryAdapter(getActivity(), null);
				mAdapter.setGalleryAdapter(getActivity(), bookBanner);
				booksGallery.setAdapter(mAdapter);

				booksGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if (bookBanner != null) {
							// Wraps positions past the array end, e.g. with 5 banners, position 12
							// opens banner 2.
							IntentUtils.intoBookInfoActivity(bookBanner[position % bookBanner.length].bid, getActivity());
						}
					}
				});
			}

			tryItAgain.setVisibility(View.GONE);
			radioGroup.setVisibility(View.VISIBLE);
		} else {
			radioGroup.setVisibility(View.GONE);
			tryItAgain.setVisibility(View.VISIBLE);
		}
		if (recommendBookList[curIndex] != null) {
			// A new adapter is built on each successful update of this page, replacing the earlier
			// one in recommendAdapter.
			ListView list = (ListView) viewList[curIndex].findViewById(R.id.catebook_list_listview);
			recommendAdapter[curIndex] = new RecommentCateBookAdapter(getActivity(),
					recommendBookList[curIndex].subCate);
			list.setAdapter(recommendAdapter[curIndex]);
			recommendAdapter[curIndex].notifyDataSetChanged();
			// The list is stretched to the full height of its rows, and the pager is sized to
			// match when the page is the visible one. A result of 0 means measuring was skipped,
			// and the pager keeps its previous size.
			int height = setListViewHeightBasedOnChildren(list);
			if (height > 0 && curIndex == currentIndex) {
				ViewGroup.LayoutParams params = mPager.getLayoutParams();
				params.height = height;
				((ViewGroup.MarginLayoutParams) params).setMargins(0, 0, 0, 10);
				mPager.setLayoutParams(params);
			}
			radioGroup.setVisibility(View.VISIBLE);
			tryItAgain.setVisibility(View.GONE);
			final View tryAgain = viewList[curIndex].findViewById(R.id.try_it_again);
			tryAgain.setVisibility(View.GONE);
		} else {
			// Shows the page's own retry only when the page-wide retry is not on screen, so a
			// missing banner leaves just the global one.
			final View tryAgain = viewList[curIndex].findViewById(R.id.try_it_again);
			if(tryItAgain.isShown()){
				tryAgain.setVisibility(View.GONE);
			}else{
				tryAgain.setVisibility(View.VISIBLE);
			}
			
			// Reloads this page's own index, captured when the listener was set, not currentIndex.
			tryAgain.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					updateData(false, curIndex);
					tryAgain.setVisibility(View.GONE);
				}
			});
		}

		// Runs after every update, whether the page loaded or not.
		booksGallery.setFocusable(true);
		booksGallery.setFocusableInTouchMode(true);
		booksGallery.requestFocus();
	}

	/**
	 * Measures each row with measure(0, 0), i.e. an unspecified size, adds the row heights and
	 * dividers, and sets the result as the list's height. Example: rows of 200, 300 and 250 px
	 * with a 2 px divider give 750 + 2 × 2 = 754. It returns 0 with no adapter or when any row is
	 * not a LinearLayout, leaving the height unchanged. With no rows it returns minus the divider
	 * height, which the caller's height > 0 test skips.
	 */
	public int setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return 0;
		}
		int totalHeight = 0;
		int count = listAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View listItem = listAdapter.getView(i, null, listView);
			if (listItem instanceof LinearLayout) {
				listItem.measure(0, 0); // 计算子项的高度
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			} else {
				return 0;
			}
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		((ViewGroup.MarginLayoutParams) params).setMargins(10, 10, 10, 10);
		listView.setLayoutParams(params);
		return params.height;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Hides a dialog still showing when the fragment pauses; the MobclickAgent page end pairs
		// with the page start in onResume.
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		MobclickAgent.onPageEnd("MainScreen");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("MainScreen");
	}

	/**
	 * Row 0 shows three cover tiles and then plain title rows; every other row shows a category
	 * header with a nested ranked list.
	 */
	class RecommentCateBookAdapter extends BaseAdapter {
		ArrayList<FreeBookList> freeBookList;
		LayoutInflater inflater;
		private ImageDownloader imageDownloader;

		/**
		 * With a null context or list, the fields stay null and getCount returns 0, so getView is
		 * never reached.
		 */
		public RecommentCateBookAdapter(Context context, ArrayList<FreeBookList> list) {
			if ((context == null) || (list == null))
				return;

			this.inflater = LayoutInflater.from(context);
			this.freeBookList = list;

			imageDownloader = new ImageDownloader(getActivity());
		}

		public int getCount() {
			return freeBookList != null ? freeBookList.size() : 0;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Ignores convertView and inflates a fresh row each time, so passing null from
		 * setListViewHeightBasedOnChildren is fine. Row 0 reads books 0, 1 and 2 without a size
		 * check, so its subCateList needs at least three entries.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position == 0) {
				final FreeBookList freeBook = freeBookList.get(position);
				convertView = inflater.inflate(R.layout.recomment_list_item_layout, null);
				View layout = convertView.findViewById(R.id.recomment_book_gridview_layout);
				TextView cateNameView = (TextView) convertView.findViewById(R.id.recomment_cate_name);
				layout.setVisibility(View.GONE);
				TextView cateMoreView = (TextView) convertView.findViewById(R.id.recomment_cate_more);

				View viewOne = convertView.findViewById(R.id.recomment_gridview_book_one);
				ImageView bookOne = (ImageView) viewOne.findViewById(R.id.recommend_gridview_item_cover);
				imageDownloader.download(freeBook.subCateList.get(0).coverUrl, bookOne, R.drawable.default_cover);
				TextView bookOneName = (TextView) viewOne.findViewById(R.id.recommend_gridview_item_bookname);
				bookOneName.setText(freeBook.subCateList.get(0).bookname);
				TextView bookOneAuthor = (TextView) viewOne.findViewById(R.id.recommend_gridview_item_author);
				bookOneAuthor.setText(freeBook.subCateList.get(0).author);
				viewOne.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String bookid = freeBook.subCateList.get(0).bid;
						Intent intent = new Intent(getActivity(), BookInfoActivity.class);
						intent.putExtra("bid", bookid);
						startActivity(intent);
					}
				});
				View viewTwo = convertView.findViewById(R.id.recomment_gridview_book_two);
				ImageView bookTwo = (ImageView) viewTwo.findViewById(R.id.recommend_gridview_item_cover);
				imageDownloader.download(freeBook.subCateList.get(1).coverUrl, bookTwo, R.drawable.default_cover);
				TextView bookTwoName = (TextView) viewTwo.findViewById(R.id.recommend_gridview_item_bookname);
				bookTwoName.setText(freeBook.subCateList.get(1).bookname);
				TextView bookTwoAuthor = (TextView) viewTwo.findViewById(R.id.recommend_gridview_item_author);
				bookTwoAuthor.setText(freeBook.subCateList.get(1).author);
				viewTwo.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String bookid = freeBook.subCateList.get(1).bid;
						Intent intent = new Intent(getActivity(), BookInfoActivity.class);
						intent.putExtra("bid", bookid);
						startActivity(intent);
					}
				});
				View viewThree = convertView.findViewById(R.id.recomment_gridview_book_three);
				ImageView bookThree = (ImageView) viewThree.findViewById(R.id.recommend_gridview_item_cover);
				imageDownloader.download(freeBook.subCateList.get(2).coverUrl, bookThree, R.drawable.default_cover);
				TextView bookThreeName = (TextView) viewThree.findViewById(R.id.recommend_gridview_item_bookname);
				bookThreeName.setText(freeBook.subCateList.get(2).bookname);
				TextView bookThreeAuthor = (TextView) viewThree.findViewById(R.id.recommend_gridview_item_author);
				bookThreeAuthor.setText(freeBook.subCateList.get(2).author);
				viewThree.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String bookid = freeBook.subCateList.get(2).bid;
						Intent intent = new Intent(getActivity(), BookInfoActivity.class);
						intent.putExtra("bid", bookid);
						startActivity(intent);
					}
				});

				// Title row i shows book i + 3 and is hidden once that index passes the list end.
				// Example: 5 title rows and 6 books show books 3 to 5 in rows 0 to 2 and hide rows
				// 3 and 4.
				LinearLayout bookList = (LinearLayout) convertView.findViewById(R.id.recomment_cate_list_layout);
				final int childCount = bookList.getChildCount();
				int cateSize = freeBook.subCateList.size();
				Log.i("dbg", ".......childCount" + childCount + "  cateSize:" + cateSize);
				for (int i = 0; i < childCount; i++) {
					TextView bookName = (TextView) bookList.getChildAt(i);
					// A final copy of i is needed for the click listener to capture.
					final int bookIndex = i;
					if ((i + 3) >= cateSize) {
						bookName.setVisibility(View.GONE);
					} else {
						bookName.setText(freeBook.subCateList.get(i + 3).bookname);
						bookName.setOnClickListener(new View.OnClickListener() {

							public void onClick(View v) {
								String bookid = freeBook.subCateList.get(bookIndex + 3).bid;
								Intent intent = new Intent(getActivity(), BookInfoActivity.class);
								intent.putExtra("bid", bookid);
								startActivity(intent);
							}
						});
					}
				}
				return convertView;
			}
			// Every row after the first is built here.
			final FreeBookList freeBook = freeBookList.get(position);
			convertView = inflater.inflate(R.layout.recomment_book_list_layout, null);
			View layout = convertView.findViewById(R.id.recomment_book_gridview_layout);
			TextView cateName = (TextView) convertView.findViewById(R.id.recomment_cate_name);

			layout.setVisibility(View.VISIBLE);
			cateName.setText(freeBook.cateName);
			TextView cateMore = (TextView) convertView.findViewById(R.id.recomment_cate_more);
			cateMore.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Opens the category list only when the category has an id.
					if (freeBook != null) {
						String cid = freeBook.cateID;
						if (cid != null) {
							Intent intent = new Intent(getActivity(), BookListActivity.class);
							intent.putExtra("cate_name",
									freeBook.cateName);
							intent.putExtra("cid", cid);
							startActivity(intent);
						}
					}

				}
			});
			// 列表
			ListView listView = (ListView) convertView.findViewById(R.id.recomment__listview);
			RankingBooksGoodsAdapter hotBooksGoodsAdapter = new RankingBooksGoodsAdapter(getActivity(),
					freeBook.subCateList);
			listView.setAdapter(hotBooksGoodsAdapter);
			listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Uses the click position directly as an index into subCateList.
					String bookid = freeBook.subCateList.get(position).bid;
					Intent intent = new Intent(getActivity(), BookInfoActivity.class);
					intent.putExtra("bid", bookid);
					startActivity(intent);
				}
			});
			return convertView;
		}

	}
}
