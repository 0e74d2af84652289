// Stand-in for the AChartEngine chart library (not served here): chart-wide look, ranges and the series renderers.
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {
  private final List<XYSeriesRenderer> renderers = new ArrayList<>();
  private boolean applyBackgroundColor, zoomButtonsVisible = true, showLegend = true, showGrid, clickEnabled;
  private boolean panX = true, panY = true;
  private int backgroundColor = Color.BLACK, axesColor = Color.LTGRAY, gridColor = Color.DKGRAY, marginsColor;
  private int xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY, labelsColor = Color.LTGRAY;
  private float chartTitleTextSize = 15, labelsTextSize = 10;
  private float pointSize = 3, xLabelsAngle;
  private int[] margins = {20, 30, 10, 20}; // top, left, bottom, right
  private String chartTitle = "";
  private Paint.Align yLabelsAlign = Paint.Align.CENTER;
  private NumberFormat yLabelFormat = NumberFormat.getNumberInstance();
  /**
   * NaN marks an unset bound here; AChartEngine marks one with MathHelper.NULL_VALUE.
   */
  private final double[] range = {Double.NaN, Double.NaN, Double.NaN, Double.NaN}; // NaN: data's own
  private double[] panLimits;
  private int selectableBuffer = 15;

  public void addSeriesRenderer(XYSeriesRenderer r) { renderers.add(r); }

  public XYSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }

  public void setApplyBackgroundColor(boolean apply) { applyBackgroundColor = apply; }

  public boolean isApplyBackgroundColor() { return applyBackgroundColor; }

  public void setBackgroundColor(int color) { backgroundColor = color; }

  public int getBackgroundColor() { return backgroundColor; }

  public void setAxisTitleTextSize(float size) {} // no axis titles here

  public void setChartTitleTextSize(float size) { chartTitleTextSize = size; }

  public float getChartTitleTextSize() { return chartTitleTextSize; }

  public void setLabelsTextSize(float size) { labelsTextSize = size; }

  public float getLabelsTextSize() { return labelsTextSize; }

  public void setLegendTextSize(float size) {} // no legend here

  public int[] getMargins() { return margins; }

  public void setMargins(int[] margins) { this.margins = margins; }

  public boolean isZoomButtonsVisible() { return zoomButtonsVisible; }

  /**
   * Stored only; nothing draws zoom buttons here, while AChartEngine's view shows them when this
   * is set and zoom is enabled.
   */
  public void setZoomButtonsVisible(boolean visible) { zoomButtonsVisible = visible; }

  public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }

  public boolean isPanXEnabled() { return panX; }

  public boolean isPanYEnabled() { return panY; }

  public void setZoomEnabled(boolean x, boolean y) {} // no zoom here

  public boolean isShowLegend() { return showLegend; }

  public void setShowLegend(boolean show) { showLegend = show; }

  public float getPointSize() { return pointSize; }

  public void setPointSize(float size) { pointSize = size; }

  public int getAxesColor() { return axesColor; }

  public void setAxesColor(int color) { axesColor = color; }

  public int getGridColor() { return gridColor; }

  public void setGridColor(int color) { gridColor = color; }

  public int getMarginsColor() { return marginsColor; }

  public void setMarginsColor(int color) { marginsColor = color; }

  public void setXLabelsColor(int color) { xLabelsColor = color; }

  public int getXLabelsColor() { return xLabelsColor; }

  public void setYLabelsColor(int scale, int color) { yLabelsColor = color; } // one Y scale only

  public int getYLabelsColor() { return yLabelsColor; }

  public void setLabelsColor(int color) { labelsColor = color; }

  public int getLabelsColor() { return labelsColor; }

  public float getXLabelsAngle() { return xLabelsAngle; }

  public void setXLabelsAngle(float angle) { xLabelsAngle = angle; }

  public boolean isShowGrid() { return showGrid; }

  public void setShowGrid(boolean show) { showGrid = show; }

  public void setYLabelsAlign(Paint.Align align) { yLabelsAlign = align; }

  public Paint.Align getYLabelsAlign() { return yLabelsAlign; }

  public void setYLabelFormat(NumberFormat format, int scale) { yLabelFormat = format; }

  public NumberFormat getYLabelFormat() { return yLabelFormat; }

  public String getChartTitle() { return chartTitle; }

  public void setChartTitle(String title) { chartTitle = title; }

  /** {xMin, xMax, yMin, yMax}; NaN where unset. */
  public double[] getRange() { return range; }

  public void setRange(double[] r) { System.arraycopy(r, 0, range, 0, 4); }

  public void setPanLimits(double[] limits) { panLimits = limits; }

  public double[] getPanLimits() { return panLimits; }

  /**
   * Ignored here; AChartEngine keeps zooming within these limits.
   */
  public void setZoomLimits(double[] limits) {}

  public boolean isClickEnabled() { return clickEnabled; }

  public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }

  public void setSelectableBuffer(int buffer) { selectableBuffer = buffer; }

  public int getSelectableBuffer() { return selectableBuffer; }
}
