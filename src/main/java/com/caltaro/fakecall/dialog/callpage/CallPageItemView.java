/*
 * Lays out one call-page choice as a centered vertical column: a CheckMarkView with the thumbnail
 * and check mark above a TextView title. It keeps the bound PageItem and copies its pageId into a
 * public field that the adapter reads on click. setItemData rebinds a recycled view, and the
 * title's height and font size come from CallPageDialog's static fields.
 */
package com.caltaro.fakecall.dialog.callpage;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.caltaro.fakecall.NoOpLog;
import com.caltaro.fakecall.R;
import com.caltaro.fakecall.dialog.callpage.CallPageAdapter.PageItem;

/**
 * This class renders single callpage item.
 */
public class CallPageItemView extends LinearLayout {

  private TextView nameView;
  private CheckMarkView checkView;
  private Resources resources;

  public byte pageId;

  private PageItem itemData;

  public CallPageItemView(Context context, PageItem item) {

    super(context);

    // Set before the edit-mode check, so the item data is bound even when no child views are
    // built.
    pageId = item.pageId;

    itemData = item;

    if (!isInEditMode()) {

      setOrientation(LinearLayout.VERTICAL);
      setGravity(Gravity.CENTER);

      resources = getResources();

      checkView = new CheckMarkView(context);

      // CheckMarkView's onMeasure replaces this height with one derived from the thumbnail's
      // aspect ratio.
      checkView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

      checkView.setItemData(item);

      nameView = new TextView(context);

      nameView.setText(item.title);
      nameView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, CallPageDialog.pageNameHeight));
      nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, CallPageDialog.fontSize);
      nameView.setTextColor(resources.getColor(R.color.dialog_callpage_pagename));
      nameView.setGravity(Gravity.CENTER);

      addView(checkView);
      addView(nameView);
    }
  }

  public void setItemData(PageItem item) {

    itemData = item;
    pageId = item.pageId;

    // nameView and checkView exist only outside edit mode, where the constructor creates them.
    nameView.setText(item.title);
    checkView.setItemData(item);
  }

  public void setChecked(boolean checked) {

    // Writes into the shared PageItem, so the adapter's items array sees the same flag.
    itemData.checked = checked;

    if (checkView != null) {
      checkView.postInvalidate();
    }
  }

  public PageItem getItemData() {
    return itemData;
  }

  @Override
  public void postInvalidate() {
    super.postInvalidate();

    NoOpLog.log("On postinvalidate: " + itemData.pageId + ".");
    checkView.invalidate();
    nameView.invalidate();
  }
}
