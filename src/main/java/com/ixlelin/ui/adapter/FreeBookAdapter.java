/*
 * Builds the monthly page as a list of category rows, each holding a nested ListView of that
 * category's books drawn by RankingBooksGoodsAdapter. getView binds a row fresh every time, so a
 * recycled row takes on the new category's name, click handlers and inner adapter. The "more" link
 * starts BookListActivity with the category id, the name and the price from getBookBagPrice. A tap
 * on a book starts BookInfoActivity with that book's bid.
 */
package com.ixlelin.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.data.FreeBookList;
import com.ixlelin.ui.activity.BookInfoActivity;
import com.ixlelin.ui.activity.BookListActivity;

import java.util.ArrayList;

/**
 * One row per monthly category: its name, a "more" link that opens the category's book list, and
 * its books, each opening its detail screen.
 */
public class FreeBookAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FreeBookList> freeBookList;
	private LayoutInflater inflater;

	public FreeBookAdapter(Context context, ArrayList<FreeBookList> list) {
		this.context = context;
		this.freeBookList = list;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return freeBookList.size();
	}

	public Object getItem(int position) {
		return freeBookList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recomment_book_list_layout, parent, false);
		}
		// Final so the listeners created below can capture this row's category.
		final FreeBookList freeBook = freeBookList.get(position);
		TextView cateName = (TextView) convertView.findViewById(R.id.recomment_cate_name);
		cateName.setText(freeBook.cateName);
		TextView cateMore = (TextView) convertView.findViewById(R.id.recomment_cate_more);
		cateMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(context, BookListActivity.class);
				intent.putExtra("cid", freeBook.cateID);
				intent.putExtra("cate_name", freeBook.cateName);
				// The monthly book bag costs what the category's books cost; -1, as for no
				// price at all, when the category has no book.
				intent.putExtra("price", getBookBagPrice(freeBook));
				context.startActivity(intent);
			}
		});

		ListView listView = (ListView) convertView.findViewById(R.id.recomment__listview);
		// A new inner adapter is set on every bind, so the nested list never keeps a previous
		// category's books.
		listView.setAdapter(new RankingBooksGoodsAdapter(context, freeBook.subCateList));
		// A transparent selector keeps a pressed book from being highlighted.
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(context, BookInfoActivity.class);
				// The inner adapter was built from subCateList, so the clicked position indexes
				// that same list.
				intent.putExtra("bid", freeBook.subCateList.get(position).bid);
				context.startActivity(intent);
			}
		});
		return convertView;
	}

	/**
	 * The book bag's price: the fee of the category's books, read from its first book.
	 */
	private int getBookBagPrice(FreeBookList freeBook) {
		if (freeBook.subCateList.isEmpty()) {
			return -1;
		}
		BookInfo book = freeBook.subCateList.get(0);
		// Only the first book's price is read, whatever the other books cost.
		return (int) book.bookPrice;
	}
}
