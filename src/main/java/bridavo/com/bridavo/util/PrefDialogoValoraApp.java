package bridavo.com.bridavo.util;

import android.content.SharedPreferences;

/**
 * Guarda las veces que se ha abierto la app ("DialogoNR_prefs") y si el diálogo de valoración ya
 * no se debe mostrar ("DialogoVisto_prefs").
 */
public class PrefDialogoValoraApp {

    public static void guardarNrVecesVisto(SharedPreferences prefs, int nrVecesVisto){
        prefs.edit().putInt("diagNR_id", nrVecesVisto).apply();
    }

    public static void guardarDialogoVisto(SharedPreferences prefs, boolean dialogoVisto){
        prefs.edit().putBoolean("diagvisto_id", dialogoVisto).apply();
    }
}
