// Stand-in for the AChartEngine chart library (not served here): draws the dataset over time as lines and points.
package org.achartengine.chart;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class TimeChart {
  private final XYMultipleSeriesDataset dataset;
  private final XYMultipleSeriesRenderer renderer;
  /**
   * A short date by default, whatever the span; AChartEngine's TimeChart, when no format is set,
   * picks a time or date-time format for short spans.
   */
  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
  private final RectF plot = new RectF(); // plot area of the last draw
  private double minX, maxX = 1, minY, maxY = 1; // visible range of the last draw

  public TimeChart(XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
    this.dataset = dataset;
    this.renderer = renderer;
  }

  public XYMultipleSeriesRenderer getRenderer() { return renderer; }

  public void setDateFormat(String format) { dateFormat = new SimpleDateFormat(format, Locale.getDefault()); }

  /** Screen position of the value {x, y} (scale: the Y scale, only 0 exists). */
  public double[] toScreenPoint(double[] v, int scale) {
    return new double[] {plot.left + (v[0] - minX) / (maxX - minX) * plot.width(),
        plot.bottom - (v[1] - minY) / (maxY - minY) * plot.height()};
  }

  /**
   * Draws no legend even when the renderer's showLegend is set, while AChartEngine draws one in
   * that case, and showLegend is on by default.
   */
  public void draw(Canvas c, int w, int h) {
    XYMultipleSeriesRenderer r = renderer;
    int[] m = r.getMargins();
    String[] title = r.getChartTitle() == null || r.getChartTitle().isEmpty() ? new String[0] : r.getChartTitle().split("\n");
    float tt = r.getChartTitleTextSize(), lt = r.getLabelsTextSize();
    plot.set(m[1], m[0] + title.length * tt * 1.2f, w - m[3], h - m[2] - lt * 2.5f);
    updateRange();
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    c.drawColor(r.getMarginsColor());
    if (r.isApplyBackgroundColor()) {
      p.setColor(r.getBackgroundColor());
      c.drawRect(plot, p);
    }
    p.setColor(r.getLabelsColor());
    p.setTextSize(tt);
    p.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < title.length; i++) c.drawText(title[i], w / 2f, m[0] + (i + 1) * tt * 1.2f - tt * 0.25f, p);
    p.setTextSize(lt);
    double step = niceStep(maxY - minY);
    double first = Math.ceil(minY / step) * step;
    for (int k = 0; k < 20 && first + k * step <= maxY; k++) {
      double v = first + k * step;
      float y = (float) toScreenPoint(new double[] {minX, v}, 0)[1];
      if (r.isShowGrid()) {
        p.setColor(r.getGridColor());
        c.drawLine(plot.left, y, plot.right, y, p);
      }
      Paint.Align a = r.getYLabelsAlign();
      p.setTextAlign(a);
      p.setColor(r.getYLabelsColor());
      c.drawText(r.getYLabelFormat().format(v), a == Paint.Align.LEFT ? 2 : a == Paint.Align.CENTER ? plot.left / 2 : plot.left - 4, y + lt / 3, p);
    }
    p.setTextAlign(Paint.Align.CENTER);
    for (int i = 0; i < 4; i++) { // four date labels, centred in quarters of the X range
      double v = minX + (maxX - minX) * (2 * i + 1) / 8;
      float x = (float) toScreenPoint(new double[] {v, minY}, 0)[0], y = plot.bottom + lt * 1.3f;
      if (r.isShowGrid()) {
        p.setColor(r.getGridColor());
        c.drawLine(x, plot.top, x, plot.bottom, p);
      }
      p.setColor(r.getXLabelsColor());
      c.save();
      c.rotate(r.getXLabelsAngle(), x, y);
      c.drawText(dateFormat.format((long) v), x, y, p);
      c.restore();
    }
    p.setColor(r.getAxesColor());
    c.drawLine(plot.left, plot.top, plot.left, plot.bottom, p);
    c.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, p);
    c.save();
    c.clipRect(plot);
    for (int s = 0; s < dataset.getSeriesCount(); s++) drawSeries(c, p, dataset.getSeriesAt(s), r.getSeriesRendererAt(s));
    c.restore();
  }

  private void drawSeries(Canvas c, Paint p, XYSeries s, XYSeriesRenderer sr) {
    int n = s.getItemCount();
    float[] xy = new float[2 * n];
    Path line = new Path();
    for (int i = 0; i < n; i++) {
      double[] q = toScreenPoint(new double[] {s.getX(i), s.getY(i)}, 0);
      xy[2 * i] = (float) q[0];
      xy[2 * i + 1] = (float) q[1];
      if (i == 0) line.moveTo(xy[0], xy[1]);
      else line.lineTo(xy[2 * i], xy[2 * i + 1]);
    }
    if (n > 1) {
      for (XYSeriesRenderer.FillOutsideLine f : sr.getFillOutsideLines()) { // BELOW: down to the plot's bottom
        Path area = new Path(line);
        area.lineTo(xy[2 * n - 2], plot.bottom);
        area.lineTo(xy[0], plot.bottom);
        area.close();
        p.setStyle(Paint.Style.FILL);
        p.setColor(f.getColor());
        c.drawPath(area, p);
      }
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(sr.getLineWidth());
      p.setPathEffect(sr.getStroke().getPathEffect());
      p.setColor(sr.getColor());
      c.drawPath(line, p);
      p.setPathEffect(null);
    }
    if (sr.getPointStyle() == null) return;
    float size = renderer.getPointSize();
    p.setColor(sr.getColor());
    p.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
    p.setStrokeWidth(sr.getPointStrokeWidth());
    for (int i = 0; i < n; i++) {
      float x = xy[2 * i], y = xy[2 * i + 1];
      if (sr.getPointStyle() == PointStyle.CIRCLE) c.drawCircle(x, y, size, p);
      else c.drawRect(x - size, y - size, x + size, y + size, p);
    }
    p.setStyle(Paint.Style.FILL);
  }

  /** The renderer's range, with the data's extent where unset. */
  private void updateRange() {
    double[] rg = renderer.getRange(), d = {Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY};
    for (int s = 0; s < dataset.getSeriesCount(); s++) {
      XYSeries ser = dataset.getSeriesAt(s);
      for (int i = 0; i < ser.getItemCount(); i++) {
        d[0] = Math.min(d[0], ser.getX(i));
        d[1] = Math.max(d[1], ser.getX(i));
        d[2] = Math.min(d[2], ser.getY(i));
        d[3] = Math.max(d[3], ser.getY(i));
      }
    }
    double[] v = new double[4];
    for (int i = 0; i < 4; i++) v[i] = !Double.isNaN(rg[i]) ? rg[i] : !Double.isInfinite(d[i]) ? d[i] : 0;
    minX = v[0];
    maxX = v[1] > v[0] ? v[1] : v[0] + 1;
    minY = v[2];
    maxY = v[3] > v[2] ? v[3] : v[2] + 1;
  }

  private static double niceStep(double span) { // about five steps of 1, 2 or 5 times a power of ten
    double raw = span / 5, mag = Math.pow(10, Math.floor(Math.log10(raw))), f = raw / mag;
    return (f < 1.5 ? 1 : f < 3.5 ? 2 : f < 7.5 ? 5 : 10) * mag;
  }

  /** Moves the visible range by a finger movement of (dx, dy) pixels, within the pan limits. */
  public boolean pan(float dx, float dy) {
    if (plot.isEmpty()) return false;
    double[] v = {minX, maxX, minY, maxY}, lim = renderer.getPanLimits();
    boolean moved = renderer.isPanXEnabled() && shift(v, 0, dx * (maxX - minX) / plot.width(), lim);
    moved |= renderer.isPanYEnabled() && shift(v, 2, dy * (maxY - minY) / plot.height(), lim);
    if (moved) renderer.setRange(v);
    return moved;
  }

  private static boolean shift(double[] v, int i, double d, double[] lim) {
    if (lim != null) d = Math.max(Math.min(d, lim[i + 1] - v[i + 1]), lim[i] - v[i]);
    v[i] += d;
    v[i + 1] += d;
    return d != 0;
  }

  /** The drawn point nearest to (x, y) within radius pixels; on a tie the earlier series wins. */
  public SeriesSelection getSeriesAndPointForScreenCoordinate(float x, float y, float radius) {
    SeriesSelection best = null;
    double bestD = radius;
    for (int s = 0; s < dataset.getSeriesCount(); s++) {
      if (renderer.getSeriesRendererAt(s).getPointStyle() == null) continue; // lines without markers
      XYSeries ser = dataset.getSeriesAt(s);
      for (int i = 0; i < ser.getItemCount(); i++) {
        double[] q = toScreenPoint(new double[] {ser.getX(i), ser.getY(i)}, 0);
        double d = Math.hypot(q[0] - x, q[1] - y);
        if (plot.contains((float) q[0], (float) q[1]) && (best == null ? d <= bestD : d < bestD)) {
          best = new SeriesSelection(s, i, ser.getX(i), ser.getY(i));
          bestD = d;
        }
      }
    }
    return best;
  }
}
