// Stand-in for the AChartEngine chart library (not served here): a series whose X values are epoch milliseconds.
package org.achartengine.model;

public class TimeSeries extends XYSeries {
  /**
   * Lacks AChartEngine's add(Date, double); use XYSeries.add with epoch milliseconds.
   */
  public TimeSeries(String title) { super(title); }
}
