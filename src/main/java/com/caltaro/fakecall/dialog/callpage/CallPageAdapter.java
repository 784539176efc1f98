/*
 * Supplies six fixed call-page choices to a grid and tracks which one is selected. Each PageItem
 * carries a thumbnail, title, page id and a checked flag that CheckMarkView reads when drawing.
 * The adapter is also the grid's click listener: a click checks the item bound to the clicked
 * view, unchecks the rest, stores that item's id in pageId and redraws the visible children.
 * setPageId applies the same selection from an id without a click.
 */
package com.caltaro.fakecall.dialog.callpage;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;

import com.caltaro.fakecall.CallConfig;
import com.caltaro.fakecall.NoOpLog;
import com.caltaro.fakecall.R;

public class CallPageAdapter extends BaseAdapter implements OnItemClickListener {

  private Context context;

  /**
   * The selected page id that CallPageGridView.getPageId returns; it is changed by onItemClick and
   * setPageId.
   */
  public byte pageId = 0;

  public class PageItem {
    /**
     * Item views hold this same PageItem instance, so changing the flag changes what they draw
     * once they are invalidated.
     */
    public boolean checked;

    public final int thumbResId;
    public final String title;
    public final byte pageId;

    public PageItem(int thumbResId, String title, byte pageId) {
      this.thumbResId = thumbResId;
      this.title = title;
      this.pageId = pageId;
      checked = false;
    }
  }

  private PageItem[] items;

  public CallPageAdapter(Context context) {

    this.context = context;

    Resources resources = this.context.getResources();

    // Array order is grid position order.
    items = new PageItem[6];

    items[0] =
        new PageItem(R.drawable.callpage_0_thumb, resources.getString(R.string.callpage_0_name), CallConfig.PAGE_INDUSTRIAL);
    items[1] =
        new PageItem(R.drawable.callpage_1_thumb, resources.getString(R.string.callpage_1_name), CallConfig.PAGE_LIQUID);
    items[2] =
        new PageItem(R.drawable.callpage_2_thumb, resources.getString(R.string.callpage_2_name), CallConfig.PAGE_HIGHWAY_BROWN);
    items[3] =
        new PageItem(R.drawable.callpage_3_thumb, resources.getString(R.string.callpage_3_name), CallConfig.PAGE_HIGHWAY_CHROME);
    items[4] =
        new PageItem(R.drawable.callpage_4_thumb, resources.getString(R.string.callpage_4_name), CallConfig.PAGE_CLASSIC_ANDROID);
    items[5] =
        new PageItem(R.drawable.callpage_5_thumb, resources.getString(R.string.callpage_5_name), CallConfig.PAGE_MATERIAL);
  }

  public int getCount() {
    return items.length;
  }

  public Object getItem(int position) {
    return null;
  }

  public long getItemId(int position) {
    return 0;
  }

  public View getView(int position, View convertView, ViewGroup parent) {

    PageItem item = items[position];

    CallPageItemView view;

    // Reuses a recycled view by rebinding it to the item at this position; the cast assumes the
    // grid only hands back views created here.
    if (convertView == null) {
      view = new CallPageItemView(context, item);
    }
    else {
      view = (CallPageItemView) convertView;
      view.setItemData(item);
    }

    // Each cell fills its column width and takes its height from its content.
    view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    return view;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    // If the clicked view is not a CallPageItemView, the cast throws before anything changes and
    // the catch below swallows it, leaving the flags and pageId as they were.
    try {
      CallPageItemView itemView = (CallPageItemView) view;

      for (int i = 0; i < items.length; i++) {
        // PageItem does not override equals, so this is an identity comparison: only the item
        // object bound to the clicked view becomes checked.
        items[i].checked = itemView.getItemData().equals(items[i]);

        NoOpLog.log("Item " + i + " = " + items[i].checked);
      }

      // The view's pageId was copied from its bound item in its constructor or setItemData.
      pageId = itemView.pageId;

      int count = parent.getChildCount();

      parent.postInvalidate();

      // Each child is posted separately because CallPageItemView overrides postInvalidate to also
      // invalidate its check-mark and name views, which makes the new checked flags show.
      for (int i = 0; i < count; i++) {
        NoOpLog.log("PostInvalidate=" + i);
        parent.getChildAt(i).postInvalidate();
      }
    }
    catch (ClassCastException e) {}
  }

  /**
   * If no item has this id, every item ends up unchecked, but the id is still stored.
   */
  public void setPageId(byte pageId) {
    this.pageId = pageId;
    for (int i = 0; i < items.length; i++) {
      items[i].checked = items[i].pageId == pageId;
    }
  }
}
