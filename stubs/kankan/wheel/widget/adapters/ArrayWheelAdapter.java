// Stand-in for the kankan Android-wheel picker (not served here): the wheel's items from an array.
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {
  private final T[] items;
  private int textSize = 18; // sp

  public ArrayWheelAdapter(Context context, T[] items) { this.items = items; }

  public int getItemsCount() { return items.length; }

  /**
   * An out-of-range index throws here; the kankan adapter returns null.
   */
  public String getItemText(int index) { return items[index] == null ? "" : items[index].toString(); }

  public int getTextSize() { return textSize; }

  public void setTextSize(int size) { textSize = size; }
}
