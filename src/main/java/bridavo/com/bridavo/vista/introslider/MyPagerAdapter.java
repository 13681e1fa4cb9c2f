package bridavo.com.bridavo.vista.introslider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import bridavo.com.bridavo.vista.MainPagerAdapter;

/**
 * Adaptador de las diapositivas de la introducción: el mismo que el de las pestañas principales.
 */
public class MyPagerAdapter extends MainPagerAdapter {

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /*El orden en que se añaden es el orden de las diapositivas*/
    public void addFragments(Fragment fragment) {
        addFragment(fragment);
    }
}
