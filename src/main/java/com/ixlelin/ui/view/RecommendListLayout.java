/*
 * Shows a title above a grid of books. The title and grid child views are looked up in
 * onFinishInflate, so setBooksInfo works only on an instance inflated from XML. setBooksInfo sets
 * the title, stores the array and attaches a new adapter. The adapter builds one item per array
 * entry, showing the book's name and cover bitmap.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.BookInfo;

public class RecommendListLayout extends RelativeLayout{

    private TextView recommendTitle;
    private GridView gridview;
    private BookInfo[] books;
    private recommendAdapter adpter;
    private Context mContext;
    private LayoutInflater inflater;

    public RecommendListLayout(Context context) {
        super(context);
        mContext = context;
    }

    public RecommendListLayout(Context context,AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // onFinishInflate runs only after XML inflation, so an instance built in code has null
        // fields here.
        recommendTitle = (TextView)findViewById(R.id.book_gridview_title);
        gridview = (GridView)findViewById(R.id.book_gridview);
    }

    /**
     * books must be non-null, since getCount reads its length.
     */
    public void setBooksInfo(BookInfo[] books,String titleName){
        recommendTitle.setText(titleName);
        inflater = (LayoutInflater)mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.books = books;
        // A new adapter on each call makes the grid rebuild from the new array.
        adpter = new recommendAdapter();
        gridview.setAdapter(adpter);
    }

    public void updateInfo(){

    }

    class recommendAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return books.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the item id.
            return position;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            // The passed view is not reused, so a new item layout is inflated on every call.
            view = inflater.inflate(R.layout.books_gridview_item,null);
            TextView textBookName = (TextView)view.findViewById(R.id.recommend_gridview_item_bookname);
            ImageView imageCover = (ImageView)view.findViewById(R.id.recommend_gridview_item_cover);
            textBookName.setText(books[index].bookname);
            imageCover.setImageBitmap(books[index].coverImage);
            return view;
        }

    }

}
