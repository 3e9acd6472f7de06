/*
 * Chooses the binding implementation for an inflated layout by testing its layout id against each
 * bound layout in turn. The component and root view go to the matching constructor.
 */
package androidx.databinding;

import android.view.View;

import app.ui.ItemEditBindingImpl;
import app.ui.ItemSingleEditBindingImpl;
import app.ui.StatisticsFormBindingImpl;

import com.renvovan.statcalc.R;

/**
 * The app's layout-to-binding map, as the data-binding compiler makes it for each bound layout.
 */
public class DataBinderMapperImpl {

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.data_item) {
            return new ItemEditBindingImpl(component, view);
        } else if (layoutId == R.layout.functions_item) {
            return new ItemSingleEditBindingImpl(component, view);
        } else if (layoutId == R.layout.fragment_distribution) {
            return new StatisticsFormBindingImpl(component, view);
        }
        // Any other layout id yields null, so callers must treat null as an unbound layout.
        return null;
    }
}
