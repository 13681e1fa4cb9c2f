package bridavo.com.bridavo.vista.introslider;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de las diapositivas de la introducción.
 */
public class MyPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> listaFragments = new ArrayList<>();

    public MyPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /*El orden en que se añaden es el orden de las diapositivas*/
    public void addFragments(Fragment fragment) {
        listaFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        return listaFragments.get(position);
    }

    @Override
    public int getCount() {
        return listaFragments.size();
    }
}
