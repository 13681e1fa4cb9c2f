package bridavo.com.bridavo.vista;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adaptador de las pestañas de MainV2Activity. Las pestañas solo llevan íconos, así que no hay
 * títulos.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> listaFragments = new ArrayList<>();

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /*El orden en que se añaden es el orden de las pestañas*/
    public void addFragment(Fragment fragment) {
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
