package bridavo.com.bridavo.util;

import android.content.SharedPreferences;

/**
 * Guarda el correo y la contraseña del usuario en "datosUsuarios_prefs", que SplashActivity lee
 * para volver a iniciar sesión.
 */
public class PrefDatosUsuarios {

    public static void guardarDatosUsuario(SharedPreferences prefs, String correo, String contrasenia){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("correo_id", correo);
        editor.putString("contrasenia_id", contrasenia);
        editor.apply();
    }
}
