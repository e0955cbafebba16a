package com.ixlelin.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlelin.R;
import com.ixlelin.data.BookInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecommendListLayoutTest {

    @Test
    public void showsItsTitleAndOneCellPerBookAsTheReadmeShows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecommendListLayout list = (RecommendListLayout) LayoutInflater.from(activity)
                .inflate(R.layout.book_gridview_list_layout, null);
        BookInfo first = book("江湖夜雨");
        BookInfo second = book("星河剑歌");
        list.setBooksInfo(new BookInfo[] { first, second }, "编辑推荐");
        activity.setContentView(list);

        assertEquals("编辑推荐", ((TextView) list.findViewById(R.id.book_gridview_title)).getText().toString());
        GridView grid = (GridView) list.findViewById(R.id.book_gridview);
        assertEquals(2, grid.getAdapter().getCount());
        View cell = grid.getAdapter().getView(1, null, grid);
        assertEquals("星河剑歌",
                ((TextView) cell.findViewById(R.id.recommend_gridview_item_bookname)).getText().toString());
        ImageView cover = (ImageView) cell.findViewById(R.id.recommend_gridview_item_cover);
        assertSame(second.coverImage, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    private static BookInfo book(String name) {
        BookInfo book = new BookInfo();
        book.bookname = name;
        book.coverImage = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        return book;
    }
}
