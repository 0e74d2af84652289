// Stand-in for the AChartEngine chart library (not served here): the marker drawn at each point.
package org.achartengine.chart;

/**
 * Only two of AChartEngine's point styles.
 */
public enum PointStyle { CIRCLE, SQUARE }
