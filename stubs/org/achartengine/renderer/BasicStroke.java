// Stand-in for the AChartEngine chart library (not served here): solid or dashed series lines.
package org.achartengine.renderer;

import android.graphics.DashPathEffect;
import android.graphics.PathEffect;

public class BasicStroke {
  /**
   * No DOTTED stroke here, unlike AChartEngine's BasicStroke.
   */
  public static final BasicStroke SOLID = new BasicStroke(null);
  public static final BasicStroke DASHED = new BasicStroke(new float[] {10, 10});
  private final float[] intervals;

  private BasicStroke(float[] intervals) { this.intervals = intervals; }

  public PathEffect getPathEffect() { return intervals == null ? null : new DashPathEffect(intervals, 0); }
}
