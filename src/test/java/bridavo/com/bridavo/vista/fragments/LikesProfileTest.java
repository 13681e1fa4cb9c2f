/*
 * Exercises the likes tab (position 2) and the own-profile tab (position 3) of MainV2Activity.
 * Tests write the Likes, Usuarios and Visualizaciones nodes straight into the database, then
 * advance the main looper with pasa so the screen's listeners deliver the changes. usuario places
 * the viewer "Luis" at longitude -3.7 and everyone else at -3.675, all at latitude 40.0. fecha
 * builds birth dates exactly 28 years back, shifted by a day offset, so ages fall on either side
 * of a birthday. abrirPestana builds the activity and selects a tab; abre and texto read back the
 * started intent and view text.
 */
package bridavo.com.bridavo.vista.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;
import bridavo.com.bridavo.vista.profile.EditProfileActivity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;
import bridavo.com.bridavo.vista.profile.VerIMGActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Likes recibidos y perfil propio, en sus pestañas de MainV2Activity. */
@RunWith(RobolectricTestRunner.class)
public class LikesProfileTest {

    /**
     * Milliseconds in one hour: 3,600,000.
     */
    private static final long HORA = 3600 * 1000L;
    private DatabaseReference raiz;

    @Before
    public void setUp() {
        Datos.limpiar();
        // El reloj de Android (DateUtils) a la hora real, la que guardan los likes
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        raiz = FirebaseDatabase.getInstance().getReference();
    }

    // Vacío al entrar; luego una tarjeta por like, de la más antigua a la más nueva (los de usuarios
    // borrados no); un like nuevo se suma; foto -> perfil, botón -> chat
    @Test
    public void likesRecibidos() {
        // fecha(0) makes Ana turn 28 today. fecha(1) puts Eva's 28th birthday tomorrow, so she
        // still shows 27.
        String ana = usuario("Ana", fecha(0));
        String eva = usuario("Eva", fecha(1));
        String yo = usuario("Luis", "1-1-1990");
        // No likes exist yet, so the empty placeholder shows and the loading view is already gone.
        MainV2Activity main = abrirPestana(2).get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.whieSpaceLikes).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.loadingScreenLikes).getVisibility());

        // El like más nuevo lleva la clave menor: la segunda tarjeta
        String nueva = ana.compareTo(eva) < 0 ? ana : eva;
        boolean anaNueva = nueva.equals(ana);
        long ahora = System.currentTimeMillis();
        Map<String, Object> likes = new HashMap<>();
        // 3.5 hours old, which the relative time text renders as "3 hours ago".
        likes.put(nueva, ahora - 3 * HORA - HORA / 2);
        likes.put(anaNueva ? eva : ana, ahora - 10 * HORA);
        // "usuarioBorrado" has no Usuarios record, so of three likes only two cards appear.
        likes.put("usuarioBorrado", ahora - 5 * HORA);
        raiz.child("Likes").child(yo).setValue(likes);
        pasa();
        assertEquals(View.GONE, main.findViewById(R.id.whieSpaceLikes).getVisibility());
        RecyclerView lista = main.findViewById(R.id.rvLikes);
        assertEquals(2, lista.getAdapter().getItemCount());
        View tarjeta = lista.getLayoutManager().findViewByPosition(1);
        // Ana cumple 28 hoy, Eva 28 mañana
        assertEquals(anaNueva ? "Eva, 27" : "Ana, 28", texto(lista.getLayoutManager().findViewByPosition(0), R.id.txtNombre));
        assertEquals(anaNueva ? "Ana, 28" : "Eva, 27", texto(tarjeta, R.id.txtNombre));
        // Longitudes differ by 0.025° at latitude 40°: about 0.025 × 111.32 km × cos 40° ≈ 2.13
        // km, shown as "2.1km".
        assertEquals("a unos 2.1km", texto(tarjeta, R.id.txtQuedanXHoras));
        assertEquals("3 hours ago", texto(tarjeta, R.id.txtTimeStampLikes));

        raiz.child("Likes").child(yo).child(usuario("Sara", "1-1-1990")).setValue(ahora);
        // Tocada en cuanto llega su tarjeta, antes de volver a dibujar la lista: no abre nada
        while (lista.getAdapter().getItemCount() < 3) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        tarjeta.findViewById(R.id.img).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        pasa();
        assertEquals(3, lista.getAdapter().getItemCount());

        tarjeta.findViewById(R.id.img).performClick();
        Intent perfil = abre(main, ProfileToVisitActivity.class);
        assertEquals(nueva, perfil.getStringExtra("FRINED_USER_ID"));
        // The age travels as a string extra: "28" for Ana and "27" for Eva.
        assertEquals(anaNueva ? "28" : "27", perfil.getStringExtra("FRINED_USER_EDAD"));
        tarjeta.findViewById(R.id.fabTopPicks).performClick();
        assertEquals(nueva, abre(main, ChatActivity.class).getStringExtra("FRINED_USER_ID"));

        // Cambios en su registro y el mío y volver a la pestaña: una tarjeta por like, también el siguiente
        raiz.child("Usuarios").child(ana).child("token_notification").setValue("t1");
        raiz.child("Usuarios").child(yo).child("token_notification").setValue("t2");
        pasa();
        TabLayout pestanas = main.findViewById(R.id.tab_layout);
        // Switching to tab 1 and back to tab 2 after both records changed checks that re-entering
        // the tab keeps one card per like: Rosa's like makes exactly 4.
        pestanas.getTabAt(1).select();
        pasa();
        pestanas.getTabAt(2).select();
        pasa();
        raiz.child("Likes").child(yo).child(usuario("Rosa", "1-1-1990")).setValue(ahora);
        pasa();
        assertEquals(4, lista.getAdapter().getItemCount());

        // Sin mi latitud no hay distancias, pero el cargando se quita
        raiz.child("Usuarios").child(yo).child("latitud").removeValue();
        pestanas.getTabAt(1).select();
        pasa();
        pestanas.getTabAt(2).select();
        pasa();
        assertEquals(View.GONE, main.findViewById(R.id.loadingScreenLikes).getVisibility());
    }

    // Datos propios, contadores (5 visitas avisan por channel2, 1550 no y se ven "1.5k"), editar y fotos
    @Test
    public void perfilPropio() {
        // Con su registro aún sin datos, tocar la foto abre el editor
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(Datos.correoNuevo(), "secreto1");
        Datos.idle();
        // The account exists in FirebaseAuth but has no Usuarios record yet.
        MainV2Activity nuevo = abrirPestana(3).get();
        nuevo.findViewById(R.id.avatar).performClick();
        pasa();
        abre(nuevo, EditProfileActivity.class);

        String yo = usuario("Luis", fecha(0));
        // Two entries under Likes/yo make the profile's like counter read "2".
        raiz.child("Likes").child(yo).child("a").setValue(1L);
        raiz.child("Likes").child(yo).child("b").setValue(2L);
        // IMG_1 is the image opened later through crdViewIMG1.
        raiz.child("Usuarios").child(yo).child("imagenesCuenta/IMG_1").setValue("file:///fotos/img1.jpg");
        ActivityController<MainV2Activity> control = abrirPestana(3);
        MainV2Activity main = control.get();
        Calendar nacimiento = Calendar.getInstance();
        // Birth date exactly 28 years back, because fecha(0) was used for Luis, formatted as a
        // long Spanish date.
        nacimiento.add(Calendar.YEAR, -28);
        assertEquals("Luis, 28", texto(main, R.id.txtProfileNombreUsuario));
        assertEquals(new SimpleDateFormat("d 'de' MMMM 'de' yyyy", new Locale("es")).format(nacimiento.getTime()),
                texto(main, R.id.txtProfileFechaNacimiento));
        assertEquals("España/Madrid", texto(main, R.id.txtProfilePaisCiudad));
        assertEquals("Hombre", texto(main, R.id.txtProfileSexo));
        assertEquals("Añade tus intereses para que los demás usuarios te conozcan mejor.", texto(main, R.id.txtProfileIntereses));
        assertEquals("2", texto(main, R.id.txtNrLikesProfile));

        raiz.child("Usuarios").child(yo).child("intereses").setValue("Senderismo");
        visitas(yo, 5);
        pasa();
        assertEquals("Senderismo", texto(main, R.id.txtProfileIntereses));
        assertEquals("5", texto(main, R.id.txtNrVisualizacionesProfile));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutVisualizacionesProfile).getVisibility());
        NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 is the one posted for the 5-visit count.
        Notification aviso = shadowOf(avisos).getNotification(2);
        assertEquals("channel2", aviso.getChannelId());
        assertTrue(aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("Tu perfil es cada vez"));
        // Clearing all notifications lets the later size checks count only notifications posted
        // after this point.
        avisos.cancelAll();
        // 1550 is shown in thousands with one decimal and posts no notification.
        visitas(yo, 1550);
        pasa();
        assertEquals("1.5k", texto(main, R.id.txtNrVisualizacionesProfile));
        assertEquals(0, shadowOf(avisos).size());

        main.findViewById(R.id.imgBtnGallery).performClick();
        pasa();
        abre(main, EditProfileActivity.class);
        main.findViewById(R.id.crdViewIMG1).performClick();
        pasa();
        assertEquals("file:///fotos/img1.jpg", abre(main, VerIMGActivity.class).getStringExtra("img_ver"));

        // Cerrada la pantalla, las visitas que llegan ya no la tocan
        control.pause().stop().destroy();
        visitas(yo, 10);
        pasa();
        assertEquals(0, shadowOf(avisos).size());
    }

    // n visitas en Visualizaciones/uid, como las deja ProfileToVisitActivity
    private void visitas(String uid, int n) {
        // Keys "v10000", "v10001", and so on share one length, so they sort in insertion order.
        // setValue replaces the whole node, so the total is n, not added to earlier visits.
        Map<String, Object> todas = new HashMap<>();
        for (int i = 0; i < n; i++) {
            todas.put("v" + (10000 + i), java.util.Collections.singletonMap("visitante" + i, 1000L + i));
        }
        raiz.child("Visualizaciones").child(uid).setValue(todas);
    }

    // La pantalla que se abrió, que ha de ser de esa clase
    private static Intent abre(MainV2Activity main, Class<?> clase) {
        // Consumes the next started intent; the test fails with an exception if nothing was
        // started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // Luis (yo) y, a 2,1 km, ellas
    private static String usuario(String alias, String fecha) {
        boolean yo = alias.equals("Luis");
        // Every user sits at latitude 40.0; only the viewer's longitude differs, which gives the
        // 2.1 km distance.
        return Datos.usuario(Datos.correoNuevo(), alias, yo ? "Hombre" : "Mujer", fecha, "España", "Madrid", 40.0, yo ? -3.7 : -3.675);
    }

    private static ActivityController<MainV2Activity> abrirPestana(int pestana) {
        ActivityController<MainV2Activity> control = Robolectric.buildActivity(MainV2Activity.class).setup();
        // Lets the activity's first loads run before the tab switch, so the tab opens on settled
        // data.
        pasa();
        ((TabLayout) control.get().findViewById(R.id.tab_layout)).getTabAt(pestana).select();
        pasa();
        return control;
    }

    // "d-m-yyyy" de hace 28 años, desplazada dias días
    private static String fecha(int dias) {
        Calendar c = Calendar.getInstance();
        // The day offset is applied before subtracting the years, so fecha(1) is the day after
        // today's date 28 years ago.
        c.add(Calendar.DAY_OF_MONTH, dias);
        c.add(Calendar.YEAR, -28);
        // Format is day-month-year without zero padding; the month gets +1 because Calendar months
        // start at 0.
        return c.get(Calendar.DAY_OF_MONTH) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.YEAR);
    }

    private static String texto(Object donde, int id) {
        // Accepts a View (a list card) or the activity; any other type fails on the cast.
        View v = donde instanceof View ? ((View) donde).findViewById(id) : ((MainV2Activity) donde).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static void pasa() {
        // Advances the main looper clock by 500 ms, running every task due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
