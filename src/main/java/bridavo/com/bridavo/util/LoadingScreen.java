package bridavo.com.bridavo.util;

import android.view.View;

/**
 * Oculta la pantalla de carga una vez que los datos ya están listos.
 */
public class LoadingScreen {

    public static void hideScreen(View loadingScreen){
        loadingScreen.setVisibility(View.GONE);
    }
}
