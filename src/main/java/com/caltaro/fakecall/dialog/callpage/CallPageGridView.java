/*
 * A grid that builds its own CallPageAdapter and uses it as both data source and click listener,
 * exposing the selected page id. The transparent selector hides the default highlight, so
 * selection shows only through CheckMarkView.
 */
package com.caltaro.fakecall.dialog.callpage;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.GridView;

public class CallPageGridView extends GridView {

  private CallPageAdapter adapter;

  public CallPageGridView(Context context, AttributeSet attSet) {

    super(context, attSet);

    if (!isInEditMode()) {
      setSelector(new ColorDrawable(Color.TRANSPARENT));

      adapter = new CallPageAdapter(context);

      setAdapter(adapter);

      setOnItemClickListener(adapter);
    }
  }

  /**
   * Updates the checked flags first, then redraws the visible cells; off-screen items pick up
   * their flags when getView binds them.
   */
  public void setPageId(byte pageId) {

    adapter.setPageId(pageId);
    int childCount = getChildCount();
    for (int i = 0; i < childCount; i++) {
      getChildAt(i).postInvalidate();
    }
  }

  public byte getPageId() {
    return adapter.pageId;
  }

}
