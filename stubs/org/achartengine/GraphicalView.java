// Stand-in for the AChartEngine chart library (not served here): the view that shows a chart and finds the touched point.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import org.achartengine.chart.TimeChart;
import org.achartengine.model.SeriesSelection;

public class GraphicalView extends View {
  private final TimeChart chart;
  private float touchX = Float.NaN, touchY = Float.NaN;
  private boolean panned;

  public GraphicalView(Context context, TimeChart chart) {
    super(context);
    this.chart = chart;
  }

  @Override
  protected void onDraw(Canvas canvas) { chart.draw(canvas, getWidth(), getHeight()); }

  /**
   * Calls invalidate directly, so only from the UI thread; AChartEngine's repaint posts it through
   * a Handler and may be called from any thread.
   */
  public void repaint() { invalidate(); }

  @Override
  public boolean onTouchEvent(MotionEvent e) {
    int a = e.getActionMasked();
    if (a == MotionEvent.ACTION_DOWN) panned = false;
    if (a == MotionEvent.ACTION_MOVE && chart.pan(touchX - e.getX(), e.getY() - touchY)) {
      panned = true;
      invalidate();
    }
    touchX = e.getX();
    touchY = e.getY();
    if (panned && a == MotionEvent.ACTION_UP) e.setAction(MotionEvent.ACTION_CANCEL); // a pan is no click
    super.onTouchEvent(e); // clicks
    return true;
  }

  /** The point under the last touch, or null when none is within the renderer's selectable buffer. */
  public SeriesSelection getCurrentSeriesAndPoint() {
    if (!chart.getRenderer().isClickEnabled() || Float.isNaN(touchX)) return null;
    return chart.getSeriesAndPointForScreenCoordinate(touchX, touchY, chart.getRenderer().getSelectableBuffer());
  }
}
