/*
 * Feeds the banner gallery with cover images fetched through ImageDownloader, using default_banner
 * for empty slots. The constructor and later data changes both go through setGalleryAdapter, which
 * swaps the array and makes the gallery redraw.
 */
package com.ixlelin.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixlelin.R;
import com.ixlelin.data.BookInfo;
import com.ixlelin.image.loader.ImageDownloader;

/**
 * The banner's covers. The gallery runs on without end: position p shows book p % length, the
 * same book a click at p opens.
 */
public class BooksGalleryAdapter extends BaseAdapter {
	private BookInfo[] books;
	private LayoutInflater inflater;
	private ImageDownloader imageDownloader;

	public BooksGalleryAdapter(Context context, BookInfo[] books) {
		setGalleryAdapter(context, books);
	}

	/**
	 * Replaces the banner's books; a null array shows nothing.
	 */
	public void setGalleryAdapter(Context context, BookInfo[] books) {
		this.books = books;
		this.inflater = LayoutInflater.from(context);
		this.imageDownloader = new ImageDownloader(context);
		notifyDataSetChanged();
	}

	public int getCount() {
		if (books == null || books.length == 0) {
			return 0;
		}
		// A count this large lets the gallery keep scrolling; the modulo in getItem and getView
		// maps it back, so with three books position 7 shows book 7 % 3 = 1. The zero above keeps
		// that modulo from dividing by zero.
		return Integer.MAX_VALUE;
	}

	public Object getItem(int position) {
		return books[position % books.length];
	}

	public long getItemId(int position) {
		// The id is the position, not a book id; read the book through getItem.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.recommend_top_gallery_item, parent, false);
		}
		ImageView cover = (ImageView) convertView.findViewById(R.id.recommend_top_pager_view_image);
		BookInfo book = books[position % books.length];
		// The banner parser leaves a slot null when the server sends fewer books than slots.
		if (book != null) {
			imageDownloader.download(book.coverUrl, cover, R.drawable.default_banner);
		} else {
			cover.setImageResource(R.drawable.default_banner);
		}
		return convertView;
	}
}
