/*
 * Hosts the market screen's tab bar and keeps one fragment per tab alive inside a single
 * container. onCreate wires the back and search buttons and the radio group, then checks the first
 * tab. Every checked change flows through onCheckedChanged to showTab, which builds one
 * transaction that adds or shows the chosen fragment and hides the rest. TAGS, onCheckedChanged
 * and createFragment all use the same index order, so a tab's index picks both its tag and its
 * fragment class.
 */
package com.ixlelin.ui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;

/**
 * The book market: five radio tabs switch the recommend, monthly, ranking, category and search
 * fragments in R.id.tab_content. Each fragment is created the first time its tab is shown and is
 * then only shown or hidden, so it keeps its data.
 */
public class BookMarketActivity extends FragmentActivity implements RadioGroup.OnCheckedChangeListener {
	/**
	 * Fragment tags, in the order of the tabs.
	 */
	private static final String[] TAGS = { "recommend", "monthly", "ranking", "category", "search" };
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android refuses a window feature request once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_market_tabhost_layout);

		findViewById(R.id.market_image_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Checking the search tab goes through onCheckedChanged just as a tap on the tab does.
		// When that tab is already checked, RadioGroup.check does nothing and the listener is not
		// called again.
		findViewById(R.id.market_search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				radioGroup.check(R.id.search_tab);
			}
		});
		radioGroup = (RadioGroup) findViewById(R.id.rg_main_btns);
		// Set before check(), so the first check shows the recommend tab.
		radioGroup.setOnCheckedChangeListener(this);
		radioGroup.check(R.id.recommend_tab);
	}

	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.recommend_tab:
			showTab(0);
			break;
		case R.id.moothly_tab:
			showTab(1);
			break;
		case R.id.hotbooks_tab:
			showTab(2);
			break;
		case R.id.category_tab:
			showTab(3);
			break;
		case R.id.search_tab:
			showTab(4);
			break;
		// Ids other than the five tabs leave the shown fragment as it is.
		default:
			break;
		}
	}

	/**
	 * Shows the fragment of tab index, adding it on its first use, and hides the others. The
	 * fragments are found by tag, so those the system restores are reused too.
	 */
	private void showTab(int index) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			Fragment fragment = fm.findFragmentByTag(TAGS[i]);
			if (i == index) {
				if (fragment == null) {
					ft.add(R.id.tab_content, createFragment(i), TAGS[i]);
				} else {
					ft.show(fragment);
				}
			} else if (fragment != null) {
				ft.hide(fragment);
			}
		}
		ft.commit();
		// Run now, so a quick second tap finds the fragment this one added.
		fm.executePendingTransactions();
	}

	/**
	 * The index order must match TAGS, since showTab adds the result under TAGS[index]. Index 0
	 * and any out-of-range value get the recommend fragment.
	 */
	private Fragment createFragment(int index) {
		switch (index) {
		case 1:
			return new FreeBooksActivity();
		case 2:
			return new RankingBooksActivity();
		case 3:
			return new CategoryBooksActivity();
		case 4:
			return new SearchActivity();
		default:
			return new RecommendBooksActivity();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Umeng analytics counts the session from this call and the matching one in onPause, so
		// the two must stay paired.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
