/*
 * A page-turning view for a reader that draws a current and a next page bitmap and slides one of
 * them sideways with the finger, then lets a Scroller finish the slide. On the first move past 25
 * px in a gesture it asks the listener for the next or previous page, and the listener's answer
 * decides whether the drag goes on. A release either animates the rest of the width or, for a
 * short movement, acts as a tap split into thirds of the width. setPageWidget must run before the
 * first touch or draw because it creates the Scroller; onDraw and computeScroll share offsetX,
 * isDragNext and isScrollFinished with the touch code.
 */
package com.ixlelin.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Scroller;

import com.ixlelin.ui.activity.BookReadActivity;

public class SlidePageWidget extends View{

    /**
     * nextPage and prePage return a TYPE_ constant; TYPE_NORMAL and TYPE_NEXTCHAPTER let the drag
     * go on, and any other value cancels it for the rest of the gesture.
     */
    public interface PageWidgetWillChangedListenter{
        final int TYPE_NOCONTENT = 1;
        final int TYPE_NEXTCHAPTER = 2;
        final int TYPE_NORMAL = 3;

        int nextPage();
        int prePage();
        void showMenu();
    };


    Context mContext;

    Bitmap mCurPageBitmap = null;
    Bitmap mNextPageBitmap = null;

    PointF mStartTouch = new PointF();
    PointF mTouch = new PointF();

    private int mWidth;
    private int mHeight;

    float mTouchToCornerDis;
    Paint mPaint;
    float offsetX = 0;
    /**
     * True when offsetX is negative, meaning the current page slides left to uncover the next one.
     */
    boolean isDragNext = false;
    /**
     * True until the listener has been asked once in a gesture; after that the drag direction is
     * locked.
     */
    boolean isAllowLoadNext = true;
    Scroller mScroller;
    GradientDrawable  mFrontShadowDrawableVLR;
    GradientDrawable  mFrontShadowDrawableVRL;

    private final int SHADOW_WIDTH = 26;

    private boolean isScrollFinished = true; 
    private PageWidgetWillChangedListenter listenter;
    private PageWidgetWillChangedListenter mPageChangeListener;
    /**
     * Set false when the listener refuses a turn, so the rest of that gesture's moves are ignored.
     */
    boolean isCanTurn = true;

    public boolean isSingleTapConfirmed = false;

    public SlidePageWidget(Context context, AttributeSet attrs){
        super(context, attrs);
        mContext = context;


        // The first color has zero alpha, so the shadow fades from clear to a half-transparent
        // dark.
        int[] colors = {0x111111, 0x80111111};
        mFrontShadowDrawableVLR = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mFrontShadowDrawableVLR.setGradientType(GradientDrawable.RECTANGLE);
        mFrontShadowDrawableVRL = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, colors);
        mFrontShadowDrawableVRL.setGradientType(GradientDrawable.RECTANGLE);
    }

    public void setPageWidget(int W, int H) {
        mWidth = W;
        mHeight = H;

        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);

        mScroller = new Scroller(mContext);

        mTouch.x = 0.01f;
        mTouch.y = 0.01f;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return doTouchEvent(event);
    }

    public boolean doTouchEvent(MotionEvent event){

        float X = event.getX();
        float Y = event.getY();
        switch (event.getAction()) {

        case MotionEvent.ACTION_DOWN:
            mTouch.x = mStartTouch.x = X;
            mTouch.y = mStartTouch.y = Y;
            offsetX = 0;
            isAllowLoadNext = true;
            break;
        case MotionEvent.ACTION_MOVE:
            mTouch.x = X;
            mTouch.y = Y;
            float offset = mTouch.x - mStartTouch.x;
            // Moves within 25 px of the down point are ignored, so a tap does not start a drag, and
            // so is the rest of a gesture whose turn was refused.
            if (Math.abs(offset) < 25 || !isCanTurn) {
                break;
            }
            if (isAllowLoadNext) {
                offsetX = offset;
            } else {
                // Once the direction is locked the offset cannot cross zero, for example dragging
                // next with offset +40 gives -0.01, so isDragNext stays true.
                if (isDragNext) {
                    offsetX = Math.min(offset, -0.01f);
                } else {
                    offsetX = Math.max(offset, 0.01f);
                }
            }
            isScrollFinished = false;
            isDragNext = offsetX < 0;
            if (mPageChangeListener != null && isCanTurn){
                // The listener has already answered in this gesture, so only a redraw is needed.
                if (!isAllowLoadNext) {
                    postInvalidate();
                    break;
                }
                int type = 0;
                if (isDragNext) {
                    type = mPageChangeListener.nextPage();
                } else {
                    type = mPageChangeListener.prePage();
                }
                if (type == PageWidgetWillChangedListenter.TYPE_NORMAL ||
                        (type == PageWidgetWillChangedListenter.TYPE_NEXTCHAPTER)) {
                    postInvalidate();
                    isScrollFinished = false;
                    isCanTurn = true;
                } else {
                    isScrollFinished = true;
                    isCanTurn = false;
                    offsetX = 0;
                }
                isAllowLoadNext = false;
            }

            break;
        case MotionEvent.ACTION_UP:
            float rawX = event.getRawX();
            final float dx = rawX - mStartTouch.x;
            // A release within 25 px horizontally of the down point counts as a tap.
            if (Math.abs(dx) < 25) {
                isSingleTapConfirmed = true;
            } else {
                isSingleTapConfirmed = false;
            }
            if (isCanTurn && !isSingleTapConfirmed) {
                mTouch.x = X;
                mTouch.y = Y;
                offsetX = mTouch.x -mStartTouch.x;
                isAllowLoadNext = true;
                if (offsetX != 0) {
                    // Slides the page the rest of the width over 800 ms.
                    startAnimation(800);
                } else {
                    isScrollFinished = true;
                }
                postInvalidate();
            } else if (isSingleTapConfirmed){
                onSingleTapConfirmed(rawX);
                postInvalidate();
                // Duration 0 jumps the Scroller straight to its end position.
                startAnimation(0);
            }       
            // Reset for the next gesture. While a scroll runs, onDraw keeps the sliding layout until
            // computeScroll reaches 0 or the full width.
            isCanTurn = true;
            isScrollFinished = mScroller.isFinished();
            break;
        }

        return true;
    }

    public void onSingleTapConfirmed(float rawX) {
        // With width 1080, rawX under 360 is previous, over 720 is next, and the middle third
        // shows the menu.
        if (rawX < mWidth/3) {
            mPageChangeListener.prePage();
            // When the activity's static flag is set, a side tap also calls showMenu.
            if (BookReadActivity.isShownemu) {
                mPageChangeListener.showMenu();
            }
        } else if (rawX > mWidth * 2/3){
            mPageChangeListener.nextPage();
            if (BookReadActivity.isShownemu) {
                mPageChangeListener.showMenu();
            }
        }  else {
            // The listener must be set before any tap, as it is called without a null check.
            mPageChangeListener.showMenu();
        }
    }

    public void onPostInvalidate() {
        postInvalidate();
        startAnimation(0);
    }

    public void calcCornerXY(float x, float y) {
    }

    public void setBitmaps(Bitmap curPageBitmap, Bitmap nextPageBitmap) {
        mCurPageBitmap = curPageBitmap;
        mNextPageBitmap = nextPageBitmap;
        // New bitmaps return the view to the static layout with no offset.
        isScrollFinished = true;
        offsetX = 0;
        postInvalidate();
    }

    public void setScreen(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        canvas.drawColor(0xFFAAAAAA);
        if (isScrollFinished) {
            canvas.drawBitmap(mCurPageBitmap, 0, 0, mPaint);
            // The next bitmap is drawn last over the same spot, so it is what shows.
            canvas.drawBitmap(mNextPageBitmap, 0, 0, mPaint);
        } else if (isDragNext) {
            canvas.drawBitmap(mNextPageBitmap, 0, 0, mPaint);
            // The next page stays still underneath while the current one moves left by offsetX.
            canvas.drawBitmap(mCurPageBitmap, offsetX, 0, mPaint);
        } else{
            canvas.drawBitmap(mCurPageBitmap, 0, 0, mPaint);
            // The incoming bitmap enters from the left, for example width 1080 and offset 300 puts
            // it at x = -780.
            canvas.drawBitmap(mNextPageBitmap, (-mWidth + offsetX), 0, mPaint);
        }

        if (!isScrollFinished) {
            // The shadow strip sits on the moving edge: the current page's right edge when going
            // next, or the incoming page's right edge at offsetX otherwise.
            if (isDragNext) {
                mFrontShadowDrawableVRL.setBounds(mWidth + (int)offsetX, 0, mWidth + (int)offsetX + SHADOW_WIDTH, mHeight);
            } else {
                mFrontShadowDrawableVRL.setBounds((int)offsetX, 0, (int)offsetX + SHADOW_WIDTH, mHeight);
            }
            mFrontShadowDrawableVRL.draw(canvas);
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        if (mScroller.computeScrollOffset()) {
            offsetX = mScroller.getCurrX();
            float offset = Math.abs(offsetX);
            // Only an offset of exactly 0 or the full width ends the sliding layout.
            if (offset == mWidth || offset ==0) {
                isScrollFinished = true;
            }   
            postInvalidate();

        }
    }

    private void startAnimation(int durationMillis) {
        int dx; 
        // For example, width 1080 and a 300 px drag left starts at -300 and scrolls -780 to end at
        // -1080.
        int dxToStartScroll = (int)Math.abs(mTouch.x - mStartTouch.x);
        dx = mWidth - dxToStartScroll;
        boolean isNeedScrollToEnd = true;
        if (isDragNext) {
            if (isNeedScrollToEnd) {
                mScroller.startScroll(-dxToStartScroll, 0, -dx, 0, durationMillis);
            } else {
                dx = dxToStartScroll;
                mScroller.startScroll(-dxToStartScroll, 0, dx, 0, durationMillis);
            }
        } else {
            if (isNeedScrollToEnd) {
                mScroller.startScroll(dxToStartScroll, 0, dx, 0, durationMillis);
            } else {
                dx = dxToStartScroll;
                mScroller.startScroll(dxToStartScroll, 0, -dx, 0, durationMillis);
            }
        }
    }


    public void abortAnimation()
    {
        if(!mScroller.isFinished())
        mScroller.abortAnimation();
    }

    public boolean canDragOver()
    {
        if(mTouchToCornerDis > mWidth/10)return true;
        return false;
    }

    /**
     * True for any drag that is not toward the next page.
     */
    public boolean DragToRight()
    {
        if(isDragNext)return false;
        return true;
    }


    public void setPageWidgetWillChangedListenter (PageWidgetWillChangedListenter listenter) {
        mPageChangeListener = listenter;
    }

}
