// Stand-in for the AChartEngine chart library (not served here): the series of a chart, in drawing order.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
  private final List<XYSeries> series = new ArrayList<>();

  public void addSeries(XYSeries s) { series.add(s); }

  public int getSeriesCount() { return series.size(); }

  public XYSeries getSeriesAt(int index) { return series.get(index); }
}
