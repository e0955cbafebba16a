/*
 * Turns a text file into screen pages and draws the current one. openbook loads the text,
 * setFontSize fixes how many lines fit, and nextPage or prePage move the window from mBegin to
 * mEnd and refill mLines, which onDraw paints with the file name and a percent. Both directions
 * wrap through lineEnd, so a paragraph splits the same way forward and back. setBeginPos only
 * moves the offsets, so nextPage must follow before onDraw shows text from there.
 */
package com.ixlelin.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Lays out a text file page by page. A page is the range of the text from mBegin to mEnd; its lines
 * are wrapped to the width at the font size. Line breaks ("\n\r", "\r\n", "\r") count as "\n".
 */
public class BookPageFactory {
	private int mWidth;
	private int mHeight;
	private int marginWidth = 15;
	private int marginHeight = 20;
	private int lineSpace = 8;
	private int infoSize = 20;
	private int mFontSize = 32;
	/**
	 * Lines per page, set by setFontSize; never below 1.
	 */
	private int mLineCount;
	/**
	 * Screen width less both side margins, the width breakText fits each line to.
	 */
	private float mVisibleWidth;
	private int mBgColor = SetupInfo.COLOR_DEFAULT_BG;
	private int mTextColor = SetupInfo.COLOR_DEFAULT_TEXTCOLOR;
	private Paint mPaint;
	private Paint mInfoPaint;

	private String mText = "";
	private String mFileName;
	private int mBegin = 0;
	private int mEnd = 0;
	private boolean mIsFirstPage;
	private boolean mIsLastPage;
	/**
	 * The lines of the current page without their '\n', in display order.
	 */
	private Vector<String> mLines = new Vector<String>();

	public BookPageFactory(Context context, int width, int height) {
		mWidth = width;
		mHeight = height;
		mVisibleWidth = width - marginWidth * 2;
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mInfoPaint.setTextSize(infoSize);
		setFontSize(mFontSize);
	}

	/**
	 * Reads the whole file in the platform charset; false when it cannot be read.
	 */
	public boolean openbook(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return false;
		}
		try {
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file));
			StringBuilder sb = new StringBuilder();
			char[] buf = new char[8192];
			int n;
			while ((n = reader.read(buf)) > 0) {
				sb.append(buf, 0, n);
			}
			reader.close();
			// The two-character forms are tried before a lone \r, so the \n\r that htmlToText
			// writes becomes one \n, not a blank line.
			mText = sb.toString().replaceAll("\r\n|\n\r|\r", "\n");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// A new text starts before its first page; nextPage then lays it out from 0.
		mBegin = mEnd = 0;
		mLines.clear();
		return true;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public int getBufLen() {
		return mText.length();
	}

	public void setFontSize(int size) {
		mFontSize = size;
		mPaint.setTextSize(size);
		// Text lies between the title band and the percent band. Height 800 and size 32: top 50,
		// bottom 750, 700 / (32 + 8) = 17 lines. The constructor calls this only after mHeight and
		// mPaint are set, which it needs.
		int top = marginHeight + infoSize + marginHeight / 2;
		int bottom = mHeight - marginHeight - infoSize - marginHeight / 2;
		mLineCount = Math.max(1, (bottom - top) / Math.max(1, size + lineSpace));
	}

	public void setReadMode(int bg, int textColor) {
		mBgColor = bg;
		mTextColor = textColor;
	}

	public void changBackGround(int color) {
		mBgColor = color;
	}

	public void setBeginPos(int pos) {
		// Clamped into 0..length; mLines keeps the old page until a layout runs.
		mBegin = mEnd = Math.max(0, Math.min(pos, mText.length()));
	}

	public int getCurPostionBeg() {
		return mBegin;
	}

	public int getCurPostion() {
		return mEnd;
	}

	public int getCurProgress() {
		if (mText.length() == 0) {
			return 0;
		}
		// Percent of the text before the page end: mEnd 500 of 2000 chars gives 25.
		return Math.round(mEnd * 100f / mText.length());
	}

	public boolean islastPage() {
		return mIsLastPage;
	}

	public boolean isfirstPage() {
		return mIsFirstPage;
	}

	/**
	 * Lays out the page that starts at the current end; at the end of the text the page stays and
	 * is marked the last one.
	 */
	public void nextPage() throws IOException {
		mIsFirstPage = false;
		// No text left: the shown page stays and only the flag changes.
		if (mEnd >= mText.length()) {
			mIsLastPage = true;
			return;
		}
		mIsLastPage = false;
		mBegin = mEnd;
		layoutForward();
	}

	/**
	 * Lays out the page that ends at the current start; at offset 0 the first page is laid out and
	 * marked the first one. A page that would reach back to 0 is filled as the first page.
	 */
	public void prePage() throws IOException {
		mIsLastPage = false;
		if (mBegin <= 0) {
			mIsFirstPage = true;
			mBegin = 0;
			layoutForward();
			return;
		}
		mIsFirstPage = false;
		Vector<String> lines = new Vector<String>();
		int end = mBegin;
		int begin = end;
		while (lines.size() < mLineCount && end > 0) {
			// Start of the paragraph holding end - 1; searching from end - 2 skips the '\n' that
			// ends that paragraph. With "ab\ncd" and end 3 the search finds none and the paragraph
			// starts at 0.
			int paraStart = mText.lastIndexOf('\n', end - 2) + 1;
			Vector<Integer> starts = new Vector<Integer>();
			Vector<String> paraLines = new Vector<String>();
			int pos = paraStart;
			// The paragraph is wrapped from its start, clipped at end, so lines break where
			// forward layout breaks them.
			while (pos < end) {
				int lineEnd = Math.min(lineEnd(pos), end);
				starts.add(pos);
				paraLines.add(lineText(pos, lineEnd));
				pos = lineEnd;
			}
			// Lines are taken bottom up until the page is full; begin tracks the start of the top
			// one.
			for (int i = paraLines.size() - 1; i >= 0 && lines.size() < mLineCount; i--) {
				lines.add(0, paraLines.get(i));
				begin = starts.get(i);
			}
			end = paraStart;
		}
		// The lines reached the start of the text, so the page is refilled forward from 0 and
		// holds a full count of lines.
		if (begin == 0) {
			mBegin = 0;
			layoutForward();
			return;
		}
		// The new page ends where the old one began.
		mEnd = mBegin;
		mBegin = begin;
		mLines = lines;
	}

	private void layoutForward() {
		mLines = new Vector<String>();
		int pos = mBegin;
		while (mLines.size() < mLineCount && pos < mText.length()) {
			int end = lineEnd(pos);
			mLines.add(lineText(pos, end));
			pos = end;
		}
		// mEnd is the first character not shown, where the next page starts.
		mEnd = pos;
	}

	/**
	 * The end of the line that starts at pos: as many characters as fit the width, up to the line
	 * break, which the line takes in when it reaches it.
	 */
	private int lineEnd(int pos) {
		int nl = mText.indexOf('\n', pos);
		int paraEnd = nl < 0 ? mText.length() : nl;
		// An empty line takes just its '\n' so the loop still moves on.
		if (pos == paraEnd) {
			return nl < 0 ? paraEnd : nl + 1;
		}
		int n = mPaint.breakText(mText, pos, paraEnd, true, mVisibleWidth, null);
		// At least one character, so a glyph wider than the page cannot stop progress.
		int end = pos + Math.min(Math.max(1, n), paraEnd - pos);
		// A line that reaches the paragraph end takes in the '\n': for "abc\n" with all of it
		// fitting, end 3 becomes 4.
		if (end == paraEnd && nl >= 0) {
			end = nl + 1;
		}
		return end;
	}

	private String lineText(int start, int end) {
		if (end > start && mText.charAt(end - 1) == '\n') {
			end--;
		}
		return mText.substring(start, end);
	}

	public void onDraw(Canvas c) {
		c.drawColor(mBgColor);
		mPaint.setColor(mTextColor);
		mInfoPaint.setColor(mTextColor);
		if (mFileName != null) {
			c.drawText(mFileName, marginWidth, marginHeight + infoSize, mInfoPaint);
		}
		// y advances by the font size to each baseline, then by lineSpace before the next line.
		int y = marginHeight + infoSize + marginHeight / 2;
		for (String line : mLines) {
			y += mFontSize;
			c.drawText(line, marginWidth, y, mPaint);
			y += lineSpace;
		}
		String percent = getCurProgress() + "%";
		// Right-aligned by its measured width on the bottom margin.
		c.drawText(percent, mWidth - marginWidth - mInfoPaint.measureText(percent),
				mHeight - marginHeight, mInfoPaint);
	}
}
