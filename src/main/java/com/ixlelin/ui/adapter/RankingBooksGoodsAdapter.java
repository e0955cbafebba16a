/*
 * Draws book rows for the ranking lists and for the nested lists of the monthly page. getView
 * keeps a holder in each row's tag, so child views are looked up once per inflated row. Each bind
 * rewrites every field, so a reused row shows nothing of its previous book.
 */
package com.ixlelin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.image.loader.ImageDownloader;

import java.util.ArrayList;

/**
 * One row per book: cover, name, author and introduction. The list is kept, not copied, so a
 * caller that changes it and calls notifyDataSetChanged sees its rows follow.
 */
public class RankingBooksGoodsAdapter extends BaseAdapter {
	private ArrayList<BookInfo> books;
	private LayoutInflater inflater;
	private ImageDownloader imageDownloader;

	public RankingBooksGoodsAdapter(Context context, ArrayList<BookInfo> books) {
		this.books = books;
		this.inflater = LayoutInflater.from(context);
		this.imageDownloader = new ImageDownloader(context);
	}

	public int getCount() {
		return books.size();
	}

	public Object getItem(int position) {
		return books.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a newly inflated row pays for the four findViewById calls; later binds of that row
		// read the views back from the tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.ranking_listview_item, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.book_cover);
			holder.name = (TextView) convertView.findViewById(R.id.book_name);
			holder.author = (TextView) convertView.findViewById(R.id.book_author);
			holder.introduction = (TextView) convertView.findViewById(R.id.book_info_introduction);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BookInfo book = books.get(position);
		// The cover is requested again on every bind, so a reused row asks for this book's image,
		// with default_cover passed as the default.
		imageDownloader.download(book.coverUrl, holder.cover, R.drawable.default_cover);
		holder.name.setText(book.bookname);
		holder.author.setText(book.getAuthorName());
		holder.introduction.setText(book.introduction);
		return convertView;
	}

	/**
	 * Holds the four child views of one row and is stored in that row's tag.
	 */
	static class ViewHolder {
		ImageView cover;
		TextView name;
		TextView author;
		TextView introduction;
	}
}
