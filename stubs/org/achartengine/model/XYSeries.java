// Stand-in for the AChartEngine chart library (not served here): a list of (x, y) points.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYSeries {
  private final List<double[]> points = new ArrayList<>();

  public XYSeries(String title) {} // the title is never shown here

  /**
   * Points stay in insertion order here; AChartEngine's XYSeries keeps its points sorted by X.
   */
  public void add(double x, double y) { points.add(new double[] {x, y}); }

  public void clear() { points.clear(); }

  public int getItemCount() { return points.size(); }

  public double getX(int index) { return points.get(index)[0]; }

  public double getY(int index) { return points.get(index)[1]; }
}
