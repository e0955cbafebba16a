/*
 * Backs the category grid from a list kept by reference, so the grid follows later changes to that
 * list once notifyDataSetChanged is called. getItem returns the CateIdName itself, which gives a
 * click handler all of the category's fields, while each cell shows only cateName.
 */
package com.ixlelin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.CateIdName;

import java.util.ArrayList;

/**
 * A sub-category's categories, one name per grid cell.
 */
public class CategoryAdapter extends BaseAdapter {
	private ArrayList<CateIdName> cates;
	private LayoutInflater inflater;

	public CategoryAdapter(Context context, ArrayList<CateIdName> cates) {
		this.cates = cates;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return cates.size();
	}

	public Object getItem(int position) {
		return cates.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Cells are inflated once and then reused; only the title text is reset for each
			// position.
			convertView = inflater.inflate(R.layout.category_gridview_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.sub_category_title);
		name.setText(cates.get(position).cateName);
		return convertView;
	}
}
