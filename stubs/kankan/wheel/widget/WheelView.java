// Stand-in for the kankan Android-wheel picker (not served here): a vertical wheel of the adapter's items.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends View {
  private ArrayWheelAdapter<?> adapter;
  private int visibleItems = 5, currentItem, dragStartItem;
  private float dragStartY;
  private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

  public WheelView(Context context) { super(context); }

  public WheelView(Context context, AttributeSet attrs) { super(context, attrs); }

  public ArrayWheelAdapter<?> getViewAdapter() { return adapter; }

  public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
    this.adapter = adapter;
    setCurrentItem(currentItem);
    requestLayout();
  }

  public int getVisibleItems() { return visibleItems; }

  public void setVisibleItems(int count) {
    visibleItems = count;
    requestLayout();
  }

  public int getCurrentItem() { return currentItem; }

  /** Moves to index, kept within the adapter's items. */
  public void setCurrentItem(int index) {
    // Clamps an out-of-range index to the nearest item; the kankan wheel, when not cyclic, ignores
    // such an index and keeps the current item.
    currentItem = Math.max(0, Math.min(index, count() - 1));
    invalidate();
  }

  public void addScrollingListener(OnWheelScrollListener listener) { scrollingListeners.add(listener); }

  private int count() { return adapter == null ? 0 : adapter.getItemsCount(); }

  private float textPx() {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, adapter == null ? 18 : adapter.getTextSize(), getResources().getDisplayMetrics());
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    float t = textPx(), w = 0;
    paint.setTextSize(t);
    for (int i = 0; i < count(); i++) w = Math.max(w, paint.measureText(adapter.getItemText(i)));
    int width = Math.max(getSuggestedMinimumWidth(), (int) (w + 2 * t));
    setMeasuredDimension(resolveSize(width, widthSpec), resolveSize((int) (t * 1.6f * visibleItems), heightSpec));
  }

  @Override
  protected void onDraw(Canvas c) {
    float t = textPx(), row = t * 1.6f, mid = getHeight() / 2f;
    c.drawColor(0xFFEEEEEE);
    paint.setColor(0xFFBBD7F0); // band of the current item
    c.drawRect(0, mid - row / 2, getWidth(), mid + row / 2, paint);
    paint.setTextSize(t);
    paint.setTextAlign(Paint.Align.CENTER);
    for (int k = -visibleItems / 2; k <= visibleItems / 2; k++) {
      int i = currentItem + k;
      if (i < 0 || i >= count()) continue;
      paint.setColor(k == 0 ? Color.BLACK : Color.GRAY);
      paint.setFakeBoldText(k == 0);
      c.drawText(adapter.getItemText(i), getWidth() / 2f, mid + k * row + t / 3, paint);
    }
  }

  /** A vertical drag moves the current item by whole rows; upwards goes to later items. */
  @Override
  public boolean onTouchEvent(MotionEvent e) {
    switch (e.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        dragStartY = e.getY();
        dragStartItem = currentItem;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingStarted(this);
        return true;
      case MotionEvent.ACTION_MOVE:
        setCurrentItem(dragStartItem + Math.round((dragStartY - e.getY()) / (textPx() * 1.6f)));
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Fires as soon as the finger lifts; the kankan wheel fires it only after its fling and
        // settling animation end.
        for (OnWheelScrollListener l : scrollingListeners) l.onScrollingFinished(this);
        return true;
      default:
        return super.onTouchEvent(e);
    }
  }
}
