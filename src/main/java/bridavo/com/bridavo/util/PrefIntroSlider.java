package bridavo.com.bridavo.util;

import android.content.SharedPreferences;

/**
 * Guarda en "introSlider_prefs" si el usuario ya ha visto la introducción.
 */
public class PrefIntroSlider {

    public static void guardarSesion(SharedPreferences prefs, boolean introVista){
        prefs.edit().putBoolean("introSlider_id", introVista).apply();
    }
}
