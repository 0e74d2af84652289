// Stand-in for the AChartEngine chart library (not served here): how one series is drawn.
package org.achartengine.renderer;

import android.graphics.Color;
import java.util.ArrayList;
import java.util.List;
import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {
  private int color = Color.BLUE, annotationsColor = Color.WHITE;
  private BasicStroke stroke = BasicStroke.SOLID;
  private float lineWidth = 1, pointStrokeWidth = 1, annotationsTextSize = 10;
  /**
   * Defaults to null here; AChartEngine's renderer starts at PointStyle.POINT.
   */
  private PointStyle pointStyle; // null: line only
  private boolean fillPoints;
  private final List<FillOutsideLine> fills = new ArrayList<>();

  /** An area between the series line and an edge of the plot, filled in its colour. */
  public static class FillOutsideLine {
    public enum Type { BELOW }

    private int color = Color.argb(125, 0, 0, 200);

    /**
     * The type is dropped here, while AChartEngine keeps it for getType, and its Type also offers
     * ABOVE and BOUNDS values.
     */
    public FillOutsideLine(Type type) {} // BELOW is the only type

    public int getColor() { return color; }

    public void setColor(int color) { this.color = color; }
  }

  public void addFillOutsideLine(FillOutsideLine fill) { fills.add(fill); }

  public List<FillOutsideLine> getFillOutsideLines() { return fills; }

  public int getColor() { return color; }

  public void setColor(int color) { this.color = color; }

  public BasicStroke getStroke() { return stroke; }

  public void setStroke(BasicStroke stroke) { this.stroke = stroke; }

  public float getLineWidth() { return lineWidth; }

  public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }

  public float getPointStrokeWidth() { return pointStrokeWidth; }

  public void setPointStrokeWidth(float w) { pointStrokeWidth = w; }

  public PointStyle getPointStyle() { return pointStyle; }

  public void setPointStyle(PointStyle pointStyle) { this.pointStyle = pointStyle; }

  public boolean isFillPoints() { return fillPoints; }

  public void setFillPoints(boolean fillPoints) { this.fillPoints = fillPoints; }

  public int getAnnotationsColor() { return annotationsColor; }

  public void setAnnotationsColor(int color) { annotationsColor = color; }

  public float getAnnotationsTextSize() { return annotationsTextSize; }

  public void setAnnotationsTextSize(float size) { annotationsTextSize = size; }
}
