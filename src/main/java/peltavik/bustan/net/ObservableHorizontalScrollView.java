/*
 * Forwards scroll changes from the framework to a single registered listener, passing only the new
 * offsets. Only the two-argument constructor exists, which is the one used when the view is
 * inflated from layout XML.
 */
package peltavik.bustan.net;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/** A HorizontalScrollView that tells its listener of every scroll change. */
public class ObservableHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollChangedListener {
        void onScrollChanged(ObservableHorizontalScrollView view, int scrollX, int scrollY);
    }

    private OnScrollChangedListener mOnScrollChangedListener;

    public ObservableHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        mOnScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener set, scrolling is handled by the superclass alone; setting null turns
        // forwarding off.
        if (mOnScrollChangedListener != null) mOnScrollChangedListener.onScrollChanged(this, l, t);
    }
}
