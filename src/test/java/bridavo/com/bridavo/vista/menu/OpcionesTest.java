/*
 * Robolectric tests of the screens reached from the options sheet of MainV2Activity: what each
 * sheet row launches and what sign-out clears, the blocked-users list and its unblock button, the
 * improvement-recommendation form, the gender setting that feeds the search cards, and the help
 * text. Each test starts from Datos.limpiar() with a fresh email; yo() registers that email as a
 * user and fills uid, which the database paths in the assertions are built from. pulsar opens the
 * sheet when needed, taps a row and returns the Intent it started; maquetar forces a 1080x1920
 * layout so RecyclerViews create their rows.
 */
package bridavo.com.bridavo.vista.menu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;
import bridavo.com.bridavo.vista.introslider.IntroSliderActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;
import bridavo.com.bridavo.vista.menu.opciones.AjustesActivity;
import bridavo.com.bridavo.vista.menu.opciones.AyudaActivity;
import bridavo.com.bridavo.vista.menu.opciones.RecomendMejorasActivity;
import bridavo.com.bridavo.vista.menu.opciones.UsuariosBloqueadosActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpcionesTest {

    private String correo;
    /**
     * Only set by yo(); a test that builds paths with it must call yo() first, otherwise it stays
     * null.
     */
    private String uid;

    @Before
    public void setUp() {
        Datos.limpiar();
        correo = Datos.correoNuevo();
    }

    /**
     * In every test here with several users, the other users are created first and yo() last,
     * before any screen is opened.
     */
    private void yo() {
        uid = Datos.usuario(correo, "Ana", "Mujer", "3-4-1995", "España", "Madrid", 40.41, -3.70);
    }

    // Cada fila de la hoja abre lo suyo; cerrar sesión borra token, credenciales y tarea
    @Test
    public void hojaDeOpciones() {
        yo();
        Datos.sesionGuardada(correo);
        MainV2Activity main = Robolectric.buildActivity(MainV2Activity.class).setup().get();
        Datos.idle();

        // Every row goes through pulsar, which reopens the sheet only when no ModalBottomSheet
        // fragment is attached, so rows can be tapped one after another.
        assertEquals(UsuariosBloqueadosActivity.class.getName(), pulsar(main, R.id.btnBloquearUsuario).getComponent().getClassName());
        Intent compartir = pulsar(main, R.id.btnCompartirApp);
        assertEquals(Intent.ACTION_SEND, compartir.getAction());
        // The share text must carry the store details link for the app's package id.
        assertTrue(compartir.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=bridavo.com.bridavo"));
        Intent intro = pulsar(main, R.id.btnVolverVerIntro);
        assertEquals(IntroSliderActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("MENU", intro.getStringExtra("KEY_INTRO"));
        assertEquals(AyudaActivity.class.getName(), pulsar(main, R.id.btnAyuda).getComponent().getClassName());
        Intent privacidad = pulsar(main, R.id.btnPoliticaDePrivacidad);
        assertEquals(Intent.ACTION_VIEW, privacidad.getAction());
        assertEquals("https", privacidad.getData().getScheme());
        assertEquals(RecomendMejorasActivity.class.getName(), pulsar(main, R.id.btnAyudaMejorar).getComponent().getClassName());
        Intent valorar = pulsar(main, R.id.btnValorarApp);
        assertEquals(Intent.ACTION_VIEW, valorar.getAction());
        assertEquals("market://details?id=bridavo.com.bridavo", valorar.getDataString());
        assertEquals(AjustesActivity.class.getName(), pulsar(main, R.id.btnAjustes).getComponent().getClassName());

        Intent login = pulsar(main, R.id.btnCerrarSesion);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        int tarea = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking keeps only the two flags, so the check passes whatever other flags are set and
        // fails if either one is missing.
        assertEquals(tarea, login.getFlags() & tarea);
        // Sign-out leaves the token node holding the literal "X" rather than removing it.
        assertEquals("X", Datos.valor("Usuarios/" + uid + "/token_notification"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        SharedPreferences datos = prefs("datosUsuarios_prefs");
        // Credentials are overwritten with sentinel strings, not removed, so null here would fail.
        assertEquals("NO_CORREO", datos.getString("correo_id", null));
        assertEquals("NO_CONTRASENIA", datos.getString("contrasenia_id", null));
    }

    // Filas de Contacts/Locked, usuario borrado se poda, desbloquear guarda contactos, vacío
    @Test
    public void usuariosBloqueados() {
        String otro = Datos.usuario(Datos.correoNuevo(), "Luis", "Hombre", "1-2-1990", "España", "Madrid", 40.42, -3.71);
        String marta = Datos.usuario(Datos.correoNuevo(), "Marta", "Mujer", "1-2-1990", "España", "Madrid", 40.42, -3.71);
        yo();
        DatabaseReference bloqueados = FirebaseDatabase.getInstance().getReference()
                .child("Contacts").child("Locked").child(uid);
        bloqueados.child(otro).setValue("OFF");
        // A Locked entry whose key matches no user, to exercise pruning.
        bloqueados.child("borrado123").setValue("OFF");
        Datos.idle();

        UsuariosBloqueadosActivity act = Robolectric.buildActivity(UsuariosBloqueadosActivity.class).setup().get();
        Datos.idle();
        RecyclerView lista = act.findViewById(R.id.chatsListUsuariosBloqueados);
        // Lays out the list so its rows are bound before anything is counted.
        maquetar(lista);

        // The entry for the missing user has been deleted from the database, and only Luis is left
        // in the adapter.
        assertNull(Datos.valor("Contacts/Locked/" + uid + "/borrado123"));
        assertEquals(1, lista.getAdapter().getItemCount());
        // A second layout after the prune, so getChildAt(0) is the row for Luis.
        maquetar(lista);
        View fila = lista.getChildAt(0);
        assertEquals("Luis", ((TextView) fila.findViewById(R.id.txt_users_nombre_profileLockedUser)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.whieSpaceUsuariosBloqueados).getVisibility());

        fila.findViewById(R.id.btnDesbloquarUsuario).performClick();
        Datos.idle();
        assertEquals("ON", Datos.valor("Contacts/Saved/" + uid + "/" + otro));
        assertEquals("ON", Datos.valor("Contacts/Saved/" + otro + "/" + uid));
        // Unblocking the only blocked user empties Locked/uid, so the whole node reads null, while
        // Saved gets ON in both directions.
        assertNull(Datos.valor("Contacts/Locked/" + uid));
        assertEquals("Usuario desbloqueado", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lista.getAdapter().getItemCount());
        // With zero rows the empty view becomes visible again.
        assertEquals(View.VISIBLE, act.findViewById(R.id.whieSpaceUsuariosBloqueados).getVisibility());

        // La fila que se reutiliza para Marta no cambia cuando Luis cambia su perfil
        bloqueados.child(marta).setValue("OFF");
        // Lays out the row for Marta first, so the alias change below happens while that row is on
        // screen.
        maquetar(lista);
        FirebaseDatabase.getInstance().getReference().child("Usuarios").child(otro).child("alias").setValue("Luis2");
        maquetar(lista);
        assertEquals("Marta", ((TextView) lista.getChildAt(0).findViewById(R.id.txt_users_nombre_profileLockedUser)).getText().toString());

        // Sin nadie bloqueado al abrir, el vacío se ve por encima del cargando
        bloqueados.removeValue();
        act = Robolectric.buildActivity(UsuariosBloqueadosActivity.class).setup().get();
        Datos.idle();
        View vacio = act.findViewById(R.id.whieSpaceUsuariosBloqueados);
        // assertSame expects Datos.delante to return the empty view itself, not the loading view.
        assertSame(vacio, Datos.delante(vacio));
    }

    // Botón desde 6 caracteres sin espacios; envía {mensaje, fecha} a Recomendaciones/uid
    @Test
    public void enviarRecomendacion() {
        yo();
        RecomendMejorasActivity act = Robolectric.buildActivity(RecomendMejorasActivity.class).setup().get();
        TextView texto = act.findViewById(R.id.txtRecomendacionTXT);
        Button enviar = act.findViewById(R.id.btnRecomendacionEnviar);
        assertFalse(enviar.isEnabled());
        texto.setText("  corto ");
        // "  corto " is 8 characters but only 5 after trimming, below 6, so the button stays off;
        // "Más filtros por edad" has 20.
        assertFalse(enviar.isEnabled());
        texto.setText("Más filtros por edad");
        assertTrue(enviar.isEnabled());

        enviar.performClick();
        Datos.idle();
        @SuppressWarnings("unchecked")
        Map<String, Object> todas = (Map<String, Object>) Datos.valor("Recomendaciones/" + uid);
        assertEquals(1, todas.size());
        Map<?, ?> rec = (Map<?, ?>) todas.values().iterator().next();
        assertEquals("Más filtros por edad", rec.get("mensaje"));
        // The stored date is compared with today's date in dd/MM/yyyy.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), rec.get("fecha"));
        assertEquals("Recomendación enviada.", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto.getText().toString());
        // After sending, the field is emptied and, with 0 characters, the button is disabled
        // again.
        assertFalse(enviar.isEnabled());
    }

    // Elegir Hombre llega a la búsqueda de la misma ciudad
    @Test
    public void ajustesCambianLaBusqueda() {
        Datos.usuario(Datos.correoNuevo(), "Lucía", "Mujer", "5-6-1994", "España", "Madrid", 40.40, -3.69);
        Datos.usuario(Datos.correoNuevo(), "Pedro", "Hombre", "7-8-1992", "España", "Madrid", 40.43, -3.72);
        yo();

        AjustesActivity ajustes = Robolectric.buildActivity(AjustesActivity.class).setup().get();
        assertTrue(((RadioButton) ajustes.findViewById(R.id.rbAjustesMujer)).isChecked());
        ajustes.findViewById(R.id.rbAjustesHombre).performClick();
        // The choice is stored at once on click, before any other screen reads it.
        assertEquals("Hombre", prefs("interesesGenero_prefs").getString("sexo_id", null));

        MainV2Activity main = Robolectric.buildActivity(MainV2Activity.class).setup().get();
        Datos.idle();
        ((android.support.design.widget.TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        Datos.idle();
        // Tab 0 is selected above so the card stack shows the search results.
        RecyclerView cartas = main.findViewById(R.id.card_stack_view);
        maquetar(cartas);
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < cartas.getChildCount(); i++) {
            nombres.add(((TextView) cartas.getChildAt(i).findViewById(R.id.item_name)).getText().toString());
        }
        // Lucía lives in the same city but is Mujer, so the Hombre filter leaves one card; its
        // name text starts with "Pedro, " and goes on after that.
        assertEquals(1, nombres.size());
        assertTrue(nombres.get(0).startsWith("Pedro, "));
    }

    // La ayuda muestra su texto, desde cómo buscar
    @Test
    public void ayuda() {
        AyudaActivity act = Robolectric.buildActivity(AyudaActivity.class).setup().get();
        TextView texto = act.findViewById(R.id.txtAyuda);
        // isShown() also requires every parent to be visible, not just the TextView.
        assertTrue(texto.isShown());
        assertTrue(texto.getText().toString().startsWith("Buscar\nEn la pestaña Buscar verás a las personas de tu ciudad."));
    }

    // Abre la hoja con el botón de la barra, pulsa la fila y devuelve lo que se lanzó
    private static Intent pulsar(MainV2Activity main, int fila) {
        // hoja() returns null until the sheet fragment exists, so the menu button is tapped only
        // then.
        if (hoja(main) == null) {
            main.findViewById(R.id.imgBtnMasOpciones).performClick();
            Datos.idle();
        }
        hoja(main).getDialog().findViewById(fila).performClick();
        Datos.idle();
        // Returns null if the row started nothing; callers dereference the result at once.
        return shadowOf(main).getNextStartedActivity();
    }

    private static ModalBottomSheet hoja(MainV2Activity main) {
        // Picks the first ModalBottomSheet among the attached fragments; null when there is none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModalBottomSheet) return (ModalBottomSheet) f;
        }
        return null;
    }

    private static void maquetar(ViewGroup vista) {
        // EXACTLY specs give the RecyclerView a fixed 1080x1920 size; without a measure and layout
        // pass it has no child views, and getChildAt(0) would be null.
        vista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        vista.layout(0, 0, 1080, 1920);
        Datos.idle();
    }

    private static SharedPreferences prefs(String nombre) {
        // Reads the application's private preferences file by name, the same store the screens
        // write.
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }
}
