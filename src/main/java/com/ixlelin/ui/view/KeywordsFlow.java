/*
 * Lays out word tags in a FrameLayout with random sizes, colours and places, then animates each
 * one from or to the centre. Callers feed keywords and then call go2Show. If the view has no size
 * yet, pendingType remembers the call and onSizeChanged runs it once a size arrives. show rebuilds
 * every child from the fed list, so calling go2Show again reshuffles the same words, while
 * rubAllViews empties both the children and the list and cancels a waiting show.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

/**
 * Shows fed keywords as TextViews spread over the view, two to a row at random places in their
 * half of the row, in random sizes and colours. Each one flies to its place over the duration. A
 * tap on a keyword hands its TextView to the item click listener.
 */
public class KeywordsFlow extends FrameLayout {
	/**
	 * go2Show type: the keywords fly out from the centre of the view.
	 */
	public static final int ANIMATION_IN = 1;
	/**
	 * go2Show type: the keywords fly in from beyond their places towards the centre.
	 */
	public static final int ANIMATION_OUT = 2;
	private static final int TEXT_SIZE_MIN = 14;
	private static final int TEXT_SIZE_MAX = 22;
	private static final int[] COLORS = { Color.rgb(0x3B, 0x6E, 0xA5), Color.rgb(0xE0, 0x7B, 0x39),
			Color.rgb(0x2E, 0x8B, 0x57), Color.rgb(0xB0, 0x30, 0x60), Color.rgb(0x55, 0x55, 0x55) };

	/**
	 * Zero until setDuration is called, and then the keywords reach their places with no visible
	 * flight.
	 */
	private long duration;
	/**
	 * Read when show creates the TextViews, so a listener set afterwards only reaches keywords
	 * shown later.
	 */
	private OnClickListener itemClickListener;
	/**
	 * Cleared only by rubAllViews, not by show; keywords fed while a show waits are included when
	 * it runs.
	 */
	private ArrayList<String> keywords = new ArrayList<String>();
	/**
	 * The type of a go2Show that waits for the view to get a size; 0 when none waits.
	 */
	private int pendingType;
	private Random random = new Random();

	public KeywordsFlow(Context context) {
		super(context);
	}

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public KeywordsFlow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(OnClickListener listener) {
		this.itemClickListener = listener;
	}

	/**
	 * Adds a keyword for the next go2Show.
	 */
	public void feedKeyword(String keyword) {
		keywords.add(keyword);
	}

	/**
	 * Removes the shown keywords and forgets the fed ones.
	 */
	public void rubAllViews() {
		removeAllViews();
		keywords.clear();
		pendingType = 0;
	}

	/**
	 * Shows the fed keywords with the animation of type (ANIMATION_IN or ANIMATION_OUT). A view that
	 * has no size yet shows them once it gets one.
	 */
	public void go2Show(int type) {
		if (getWidth() > 0 && getHeight() > 0) {
			pendingType = 0;
			show(type);
		} else {
			pendingType = type;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingType != 0 && w > 0 && h > 0) {
			final int type = pendingType;
			// Cleared before posting so that a second size change does not queue a second show.
			pendingType = 0;
			// Children are not added in the middle of a layout pass.
			post(new Runnable() {
				public void run() {
					show(type);
				}
			});
		}
	}

	private void show(int type) {
		removeAllViews();
		int count = keywords.size();
		if (count == 0) {
			return;
		}
		// The padding is taken off so that places are computed inside the content area.
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// Two keywords per row, rounded up, so 5 keywords give 3 rows. In a 400 by 300 area that
		// means a row height of 100 and a half-row width of 200.
		int rows = (count + 1) / 2;
		int rowHeight = height / rows;
		int cellWidth = width / 2;
		for (int i = 0; i < count; i++) {
			TextView text = new TextView(getContext());
			text.setText(keywords.get(i));
			text.setSingleLine(true);
			text.setGravity(Gravity.CENTER);
			// nextInt(9) gives 0 to 8, so sizes run from 14 to 22 sp inclusive.
			text.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					TEXT_SIZE_MIN + random.nextInt(TEXT_SIZE_MAX - TEXT_SIZE_MIN + 1));
			text.setTextColor(COLORS[random.nextInt(COLORS.length)]);
			text.setOnClickListener(itemClickListener);
			text.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int textWidth = text.getMeasuredWidth();
			int textHeight = text.getMeasuredHeight();
			// A random place in its half of its row, kept inside the view.
			int left = (i % 2) * cellWidth + random.nextInt(Math.max(1, cellWidth - textWidth + 1));
			// Keeps the text's right edge inside the view; a text wider than the view starts at 0.
			left = Math.max(0, Math.min(left, width - textWidth));
			int top = (i / 2) * rowHeight + random.nextInt(Math.max(1, rowHeight - textHeight + 1));
			top = Math.max(0, Math.min(top, height - textHeight));
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.LEFT | Gravity.TOP);
			params.leftMargin = left;
			params.topMargin = top;
			addView(text, params);
			// How far the keyword's centre lies from the view's centre.
			float dx = left + textWidth / 2 - width / 2;
			float dy = top + textHeight / 2 - height / 2;
			text.startAnimation(createAnimation(type, dx, dy));
		}
	}

	private AnimationSet createAnimation(int type, float dx, float dy) {
		// true makes the set's decelerate interpolator apply to every child animation, so move,
		// scale and fade slow down together.
		AnimationSet set = new AnimationSet(true);
		// Any type other than ANIMATION_OUT, including ANIMATION_IN, takes the fly-out branch
		// below.
		if (type == ANIMATION_OUT) {
			// From twice as far out, large, to its place.
			set.addAnimation(new TranslateAnimation(dx, 0, dy, 0));
			set.addAnimation(new ScaleAnimation(2, 1, 2, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
		} else {
			// From the centre, small, to its place.
			set.addAnimation(new TranslateAnimation(-dx, 0, -dy, 0));
			set.addAnimation(new ScaleAnimation(0, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f));
		}
		set.addAnimation(new AlphaAnimation(0, 1));
		set.setInterpolator(new DecelerateInterpolator());
		set.setDuration(duration);
		return set;
	}
}
