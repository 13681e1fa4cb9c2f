package bridavo.com.bridavo.vista.fragments;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.buscar.BuscarMismaCiudadFragment;
import bridavo.com.bridavo.vista.buscar.BuscarTiempoRealFragment;
import bridavo.com.bridavo.vista.buscar.BusquedaPersonalizadaFragment;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.google.firebase.analytics.FirebaseAnalytics;

public class BuscarFragment extends Fragment {

    //Objetos de interfaz de usuario
    private TabLayout tabLayout;

    //Otros objetos
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_buscar, container, false);
        init(vista);

        tabLayout.addTab(tabLayout.newTab().setText("Misma Ciudad"));
        tabLayout.addTab(tabLayout.newTab().setText("Personalizada"));
        tabLayout.addTab(tabLayout.newTab().setText("Tiempo Real"));


        //Establecemos como fragment predeterminado el de Misma Ciudad
        cambiarFragment(new BuscarMismaCiudadFragment());

        //Personalizamos la linea divisoria entre los elementos del tabLayout
        setDivider();

        //Configuramos los Listener
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {

                switch (tab.getPosition()) {

                    case 0:
                        firebaseAnalytics.logEvent("BusquedaMismaCiudad", null);
                        cambiarFragment(new BuscarMismaCiudadFragment());
                        break;

                    case 1:
                        firebaseAnalytics.logEvent("BusquedaPersonalizada", null);
                        cambiarFragment(new BusquedaPersonalizadaFragment());
                        break;

                    case 2:
                        firebaseAnalytics.logEvent("BusquedaTiempoReal", null);
                        cambiarFragment(new BuscarTiempoRealFragment());
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return vista;
    }//Fin onCreateView



    /*Método para establecer las lineas divisorias entre los items del TabLayout*/
    private void setDivider() {

        View root = tabLayout.getChildAt(0); //Obtenemos el linearLayout raiz
        if (root instanceof LinearLayout){
            ((LinearLayout)root).setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor(R.color.txt_not_selected));
            drawable.setSize(6, 1);

            ((LinearLayout)root).setDividerPadding(50);
            ((LinearLayout)root).setDividerDrawable(drawable);
        }
    }//Fin setDivider()

    /*Método para inicializar los objetos de laz interfaz de usuario*/
    private void init(View view) {
        tabLayout = view.findViewById(R.id.tab_layoutDemo);
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION); //Tiempo mínimo de actividad antes de iniciar una sesión
    }

    /*Método para cambiar de fragment dependiendo de cual haya sido seleccionado en el TabLayout*/
    private void cambiarFragment(Fragment fragment){
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.fragment_containerDemoVR, fragment);
        fragmentTransaction.commit();
    }//Fin cambiarFragment()

}
