/*
 * Shows the purchase message of one fee chapter and buys it on request. onCreate splits the extra
 * into message and buy URL; the buy button runs UserConfig.doBuyBook in a load action and saves
 * the returned text through htmlToText, then the post action opens the reader on success or shows
 * a failure toast. bought carries the outcome from the first action to the second.
 */
package com.ixlelin.ui.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.ixlelin.R;
import com.ixlelin.data.PathConfig;
import com.ixlelin.data.UserConfig;
import com.ixlelin.ui.util.UIUtils;
import com.ixlelin.ui.util.UiHelper;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * Purchase screen of a fee chapter. The "doBuyBookUrl" extra comes from UserConfig.getChapter as
 * "[YOUKANBUYMSG]message[YOUKANBUYURL]url"; a bought chapter is written to path + bookcid and
 * opened in the reader.
 */
public class BookChapterToBuy extends Activity implements View.OnClickListener {

	/**
	 * Markers that split the doBuyBookUrl extra.
	 */
	private static final String MSG_TAG = "[YOUKANBUYMSG]";
	private static final String URL_TAG = "[YOUKANBUYURL]";

	private String buyUrl;
	private String path;
	private String bookid;
	private String bookcid;
	private int bookcidindex;
	private String bookname;
	private Dialog progressDialog;
	private boolean bought;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.book_chapter_buy);
		Intent intent = getIntent();
		String doBuyBookUrl = intent.getStringExtra("doBuyBookUrl");
		path = intent.getStringExtra("path");
		bookid = intent.getStringExtra("bookid");
		bookcid = intent.getStringExtra("bookcid");
		// Defaults to 1, the reader's first chapter.
		bookcidindex = intent.getIntExtra("bookcidindex", 1);
		bookname = intent.getStringExtra("bookname");

		String message = "";
		int msgStart = doBuyBookUrl.indexOf(MSG_TAG);
		int urlStart = doBuyBookUrl.indexOf(URL_TAG);
		// Both markers, message first: "[YOUKANBUYMSG]m[YOUKANBUYURL]u" gives message "m" and
		// buyUrl "u". Otherwise message stays empty and buyUrl null.
		if (msgStart >= 0 && urlStart > msgStart) {
			message = doBuyBookUrl.substring(msgStart + MSG_TAG.length(), urlStart);
			buyUrl = doBuyBookUrl.substring(urlStart + URL_TAG.length());
		}

		TextView back = (TextView) findViewById(R.id.title_bar_left);
		back.setVisibility(View.VISIBLE);
		back.setText(R.string.back);
		back.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title_bar_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.bookbuy);
		((TextView) findViewById(R.id.bookbuy_msg)).setText(message);
		Button buy = (Button) findViewById(R.id.buy_book);
		buy.setOnClickListener(this);
		// Made once and reused for each buy attempt.
		progressDialog = UiHelper.createProgressDialog(this, "正在购买", "");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_left:
			finish();
			break;
		case R.id.buy_book:
			buyChapter();
			break;
		}
	}

	private void buyChapter() {
		progressDialog.show();
		// Reset for each attempt; only a written chapter file sets it.
		bought = false;
		Runnable loadAction = new Runnable() {
			@Override
			public void run() {
				String chapterString = null;
				try {
					// Network errors are printed and leave chapterString null, which counts as a
					// failed purchase.
					chapterString = UserConfig.doBuyBook(buyUrl, bookid, bookcid);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Chapter text back means the chapter is paid; the purchase message back means
				// billing did not go through.
				if (chapterString != null && !UserConfig.isChapterToBuy) {
					// Saved under path + bookcid, the same name BookInfoActivity.nextChapterExist
					// checks before reading.
					bought = PathConfig.writeStrToFile(BookInfoActivity.htmlToText(chapterString), path, bookcid);
				}
			}
		};
		Runnable postAction = new Runnable() {
			@Override
			public void run() {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (bought) {
					// The reader gets the same extras BookInfoActivity.startReader sends.
					Intent intent = new Intent(BookChapterToBuy.this, BookReadActivity.class);
					intent.putExtra("bookid", bookid);
					intent.putExtra("bookcid", bookcid);
					intent.putExtra("bookcidindex", bookcidindex);
					intent.putExtra("bookname", bookname);
					startActivity(intent);
					// Finished so that going back from the reader skips this screen.
					finish();
				} else {
					Toast.makeText(BookChapterToBuy.this, "购买未成功，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}
		};
		UIUtils.runWithoutMessage(this, loadAction, postAction);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
