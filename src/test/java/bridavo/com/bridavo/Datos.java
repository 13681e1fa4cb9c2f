package bridavo.com.bridavo;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: a clean database per test, and users written through the public Firebase API in
 * the shape the registration screen writes them (shared schema: Usuarios and Paises).
 */
public final class Datos {

    private static final AtomicInteger contador = new AtomicInteger();

    private Datos() {
    }

    /** Empties the database and signs out; accounts stay, so each test makes new addresses. */
    public static void limpiar() {
        FirebaseDatabase.reset();
        FirebaseAuth.getInstance().signOut();
    }

    /** Runs what is posted to the main thread: the Firebase callbacks and the screens' work. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The visible child of the view's parent that is drawn over the others: the last one. */
    public static View delante(View vista) {
        ViewGroup padre = (ViewGroup) vista.getParent();
        for (int i = padre.getChildCount() - 1; i >= 0; i--) {
            if (padre.getChildAt(i).getVisibility() == View.VISIBLE) {
                return padre.getChildAt(i);
            }
        }
        return null;
    }

    public static String correoNuevo() {
        return "usuario" + contador.incrementAndGet() + "." + System.nanoTime() + "@correo.es";
    }

    /**
     * Creates an account and its profile (Usuarios/uid and Paises/pais/ciudad/genero/uid), and
     * leaves it signed in. Returns the uid.
     */
    public static String usuario(String correo, String alias, String genero, String fecha,
                                 String pais, String ciudad, double latitud, double longitud) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(correo, "secreto1");
        idle();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();

        Map<String, Object> persona = new HashMap<>();
        persona.put("alias", alias);
        persona.put("fecha_nacimiento", fecha);
        persona.put("imagen", "NO_IMG");
        persona.put("latitud", String.valueOf(latitud));
        persona.put("longitud", String.valueOf(longitud));
        FirebaseDatabase.getInstance().getReference().child("Paises").child(pais).child(ciudad)
                .child(genero).child(uid).setValue(persona);

        Map<String, Object> usuario = new HashMap<>(persona);
        usuario.put("pais", pais);
        usuario.put("ciudad", ciudad);
        usuario.put("genero", genero);
        usuario.put("intereses", "NO_INTERESES");
        FirebaseDatabase.getInstance().getReference().child("Usuarios").child(uid).setValue(usuario);
        idle();
        return uid;
    }

    /** The preferences a signed-in user has: intro seen, credentials stored. */
    public static void sesionGuardada(String correo) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("introSlider_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("introSlider_id", true).commit();
        app.getSharedPreferences("datosUsuarios_prefs", Context.MODE_PRIVATE).edit()
                .putString("correo_id", correo).putString("contrasenia_id", "secreto1").commit();
    }

    public static Object valor(String ruta) {
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference().child(ruta).addListenerForSingleValueEvent(
                new com.google.firebase.database.ValueEventListener() {
                    @Override
                    public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                        valor[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(com.google.firebase.database.DatabaseError error) {
                    }
                });
        idle();
        return valor[0];
    }
}
