/*
 * Supplies a slide by inflating the slide3 layout with attachToRoot false, since the fragment
 * system adds the returned view to the container.
 */
package bridavo.com.bridavo.vista.introslider.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bridavo.com.bridavo.R;

public class FragmentSlide3 extends Fragment {

    public FragmentSlide3() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.slide3, container, false);
        init(rootView);
        return rootView;
    }

    /**
     * Receives the inflated root before it is returned, but its body is empty, so the slide shows
     * the layout as it is.
     */
    private void init(View rootView) {

    }
}
