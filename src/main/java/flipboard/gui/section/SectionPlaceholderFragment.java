/*
 * Inflates the section placeholder layout and returns it unattached, for the fragment to display.
 */
package flipboard.gui.section;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.R;
import flipboard.activities.FlipboardFragment;

/**
 * A placeholder fragment containing a simple view.
 */
public class SectionPlaceholderFragment extends FlipboardFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.section_placeholder_fragment, container, false);
        return rootView;
    }
}
