/*
 * Forwards each click to a shared callback together with the source id fixed at construction. One
 * callback can then serve many views and tell them apart by that id.
 */
package callback;

import android.view.View;

/**
 * A click listener that hands the click on to a binding, with the id of the view it was made for.
 */
public final class ClickHandler implements View.OnClickListener {
    private final Callback mCallback;
    private final int mSourceId;

    public ClickHandler(Callback callback, int sourceId) {
        mCallback = callback;
        mSourceId = sourceId;
    }

    @Override
    public void onClick(View view) {
        mCallback.onClick(mSourceId, view);
    }

    public interface Callback {
        void onClick(int sourceId, View view);
    }
}
