/*
 * Shows the fragment_qr layout and has no logic of its own.
 */
package bridavo.com.bridavo.vista.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bridavo.com.bridavo.R;

public class QRFragment extends Fragment {
    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public QRFragment() {

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached here; the container adds the returned view.
        return inflater.inflate(R.layout.fragment_qr, container, false);
    }
}
