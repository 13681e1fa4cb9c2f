/*
 * Builds MainV2Activity for a user created in setUp. It checks the four icon tabs, the start on
 * the Chats tab, the saved messaging token, the bottom sheet opened from both the toolbar menu and
 * the button, and back navigation. It also covers the rating dialog rule, driven by an open
 * counter in DialogoNR_prefs and a "don't show again" flag in DialogoVisto_prefs. abrirMain opens
 * a new activity on each call, and esperar advances the main looper in seconds so that delayed
 * work becomes visible.
 */
package bridavo.com.bridavo.vista.main;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.menu.ModalBottomSheet;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainV2Test {

    private String uid;

    @Before
    public void setUp() {
        Datos.limpiar();
        // A Usuarios record gives the screen a place to write token_notification.
        uid = Datos.usuario(Datos.correoNuevo(), "Ana", "Mujer", "3-4-1995", "España", "Madrid", 40.41, -3.70);
    }

    // Cuatro pestañas con icono, empieza en Chats, token guardado, menú y botón abren la hoja, Back
    @Test
    public void pestaniasTokenMenuYBack() {
        MainV2Activity main = Robolectric.buildActivity(MainV2Activity.class).setup().get();
        Datos.idle();

        TabLayout tabs = main.findViewById(R.id.tab_layout);
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(4, tabs.getTabCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
        }
        // The screen opens on position 1 rather than the first tab.
        assertEquals(1, tabs.getSelectedTabPosition());
        assertEquals(1, pager.getCurrentItem());

        // The test asks for the instance id itself and compares its token with the one the screen
        // stored under the user.
        Task<InstanceIdResult> id = FirebaseInstanceId.getInstance().getInstanceId();
        Datos.idle();
        assertEquals(id.getResult().getToken(), Datos.valor("Usuarios/" + uid + "/token_notification"));

        // Menú de la barra
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the menu item was handled.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menuMasOpciones, 0));
        Datos.idle();
        ModalBottomSheet hoja = hoja(main);
        assertTrue(hoja.getDialog().isShowing());
        assertNotNull(hoja.getDialog().findViewById(R.id.btnCerrarSesion));
        hoja.dismiss();
        Datos.idle();
        // hoja returns null once no ModalBottomSheet fragment remains attached.
        assertEquals(null, hoja(main));

        // Botón de más opciones
        main.findViewById(R.id.imgBtnMasOpciones).performClick();
        Datos.idle();
        assertTrue(hoja(main).getDialog().isShowing());
        hoja(main).dismiss();
        Datos.idle();

        // Back desde Perfil vuelve a Chats; desde Chats cierra
        tabs.getTabAt(3).select();
        Datos.idle();
        assertEquals(3, pager.getCurrentItem());
        // From any tab other than Chats, Back returns to position 1 without closing the screen.
        main.onBackPressed();
        Datos.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, tabs.getSelectedTabPosition());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // Regla del diálogo de valoración: contador de aperturas, 11ª apertura, cancelar, no volver a mostrar
    @Test
    public void dialogoValoracionPorContador() {
        SharedPreferences nr = prefs("DialogoNR_prefs");
        SharedPreferences visto = prefs("DialogoVisto_prefs");

        // Décima apertura (contador 9): sube a 10 y no hay diálogo
        nr.edit().putInt("diagNR_id", 9).commit();
        abrirMain();
        esperar(4);
        assertEquals(10, nr.getInt("diagNR_id", 0));
        assertFalse(hayDialogoValoracion());

        // Undécima: el diálogo sale a los 3 s, no antes; cancelarlo deja el contador en 6
        abrirMain();
        // The 11th opening shows the dialog after a 3-second delay: it is absent at 2 s and
        // present at 3 s.
        esperar(2);
        assertFalse(hayDialogoValoracion());
        esperar(1);
        assertTrue(hayDialogoValoracion());
        assertEquals(11, nr.getInt("diagNR_id", 0));
        ShadowDialog.getLatestDialog().cancel();
        Datos.idle();
        // Cancelling sets the counter back to 6, so five more openings bring it to 11 again.
        assertEquals(6, nr.getInt("diagNR_id", 0));
        assertFalse(visto.getBoolean("diagvisto_id", false));

        // "No volver a mostrar" lo guarda y el contador ya no cambia
        nr.edit().putInt("diagNR_id", 10).commit();
        abrirMain();
        esperar(3);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        assertTrue(hayDialogoValoracion());
        dialogo.findViewById(R.id.btnDialogNoVolverMostrarDialogValoracion).performClick();
        Datos.idle();
        assertFalse(dialogo.isShowing());
        assertTrue(visto.getBoolean("diagvisto_id", false));
        // After "don't show again", the counter stays at 11 instead of being reset.
        assertEquals(11, nr.getInt("diagNR_id", 0));

        nr.edit().putInt("diagNR_id", 10).commit();
        abrirMain();
        esperar(4);
        // With the flag set, no new dialog is created and the counter is no longer incremented: 10
        // stays 10.
        assertEquals(dialogo, ShadowDialog.getLatestDialog());
        assertEquals(10, nr.getInt("diagNR_id", 0));
    }

    /**
     * Finds the sheet by fragment type; null means none is attached.
     */
    private static ModalBottomSheet hoja(MainV2Activity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModalBottomSheet) return (ModalBottomSheet) f;
        }
        return null;
    }

    private static void abrirMain() {
        // The controller is not kept; each call creates and resumes a separate activity.
        Robolectric.buildActivity(MainV2Activity.class).setup();
        Datos.idle();
    }

    private static void esperar(int segundos) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(segundos));
    }

    private static boolean hayDialogoValoracion() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The rating dialog is recognised by its rbarValoracion view, because the latest dialog
        // could be some other one.
        return d != null && d.isShowing() && d.findViewById(R.id.rbarValoracion) != null;
    }

    private static SharedPreferences prefs(String nombre) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(nombre, Context.MODE_PRIVATE);
    }
}
