/*
 * Draws a page thumbnail scaled to the view's width at the thumbnail's own aspect ratio. When the
 * bound PageItem is checked, it also draws a selector drawable over the whole area and a centered
 * check-mark image. The constructor loads the check image and selector and scales the check size
 * to the screen. setItemData loads the thumbnail, and it must run before drawing because onDraw
 * uses both itemBitmap and itemData. onMeasure computes the rectangles, and onDraw reads the
 * checked flag on every draw.
 */
package com.caltaro.fakecall.dialog.callpage;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.caltaro.fakecall.MainActivity;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.dialog.callpage.CallPageAdapter.PageItem;

public class CheckMarkView extends View {

    private Resources resources;

    private Bitmap itemBitmap, checkedBitmap;

    private Drawable selectorDrawable;

    private Paint bgPaint;

    private Rect bgRect, checkedRect;

    private int checkedWidth, checkedHeight;

    private PageItem itemData;

    public CheckMarkView(Context context) {

        super(context);

        if (!isInEditMode()) {
            resources = context.getResources();

            checkedBitmap = ((BitmapDrawable) resources.getDrawable(R.drawable.dialog_cp_checkedimage)).getBitmap();

            checkedRect = new Rect();

            bgRect = new Rect();

            selectorDrawable = getResources().getDrawable(R.drawable.selector_callingtheme);

            bgPaint = new Paint();

            bgPaint.setColor(resources.getColor(R.color.dialog_callpage_checkedimage_bg));

            bgPaint.setStyle(Style.FILL);

            // Checked image sizes.
            float scaleToRealScreen = (float) MainActivity.getScreenWidth() / resources.getInteger(R.integer.prototype_screen_width);

            checkedWidth = (int) (resources.getInteger(R.integer.prototype_dialog_cp_checked_image_width) * scaleToRealScreen);
            checkedHeight = (int) (resources.getInteger(R.integer.prototype_dialog_cp_checked_image_height) * scaleToRealScreen);
        }
    }

    public void setItemData(PageItem itemData) {

        this.itemData = itemData;

        itemBitmap = ((BitmapDrawable) resources
                .getDrawable(itemData.thumbResId)).getBitmap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!isInEditMode()) {
            int width = getMeasuredWidth();
            int height;

            if (itemBitmap != null) {
                int bitmapHeight = itemBitmap.getHeight();
                int bitmapWidth = itemBitmap.getWidth();

                // Keeps the thumbnail's aspect ratio: a 200x300 bitmap in a view 400 wide gives
                // 300 * 400 / 200 = 600. Integer division truncates.
                height = bitmapHeight * width / bitmapWidth;
            } else {
                height = getMeasuredHeight();
            }

            // left and top stay 0, so the thumbnail and the selector fill the view from its
            // top-left corner.
            bgRect.right = width;
            bgRect.bottom = height;

            selectorDrawable.setBounds(bgRect);

            // Centers the check mark; for example width 400 and checkedWidth 100 give left 150 and
            // right 250.
            checkedRect.left = (width - checkedWidth) >> 1;
            checkedRect.right = checkedRect.left + checkedWidth;

            checkedRect.top = (height - checkedHeight) >> 1;
            checkedRect.bottom = checkedRect.top + checkedHeight;

            setMeasuredDimension(width, height);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isInEditMode()) {
            return;
        }

        // A null source rect draws the whole bitmap scaled into bgRect.
        canvas.drawBitmap(itemBitmap, null, bgRect, null);

        if (itemData.checked) {
            // The drawing order puts the selector over the thumbnail, then the check mark on top.
            selectorDrawable.draw(canvas);

            canvas.drawBitmap(checkedBitmap, null, checkedRect, null);
        }
    }
}
