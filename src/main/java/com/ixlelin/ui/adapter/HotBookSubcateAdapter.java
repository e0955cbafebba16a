/*
 * Fills a grid with hot category names from a fixed array, using category_gridview_item, the same
 * cell layout as the category grid. getItem returns the SubCate itself so a click handler can read
 * its fields, while the cell shows only catName.
 */
package com.ixlelin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.RankingBookList;

/**
 * The hot categories' names, one grid cell each.
 */
public class HotBookSubcateAdapter extends BaseAdapter {
	private RankingBookList.SubCate[] subCates;
	private LayoutInflater inflater;

	public HotBookSubcateAdapter(Context context, RankingBookList.SubCate[] subCates) {
		this.subCates = subCates;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return subCates.length;
	}

	public Object getItem(int position) {
		return subCates[position];
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A cell is inflated only when there is none to reuse; the name is reset on every
			// call.
			convertView = inflater.inflate(R.layout.category_gridview_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.sub_category_title);
		name.setText(subCates[position].catName);
		return convertView;
	}
}
