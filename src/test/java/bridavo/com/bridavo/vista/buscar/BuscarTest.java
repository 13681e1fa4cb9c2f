/*
 * Tests the Buscar tab of MainV2Activity under Robolectric. It covers the same-city card stack,
 * the search by a chosen country and city, and the real-time search driven by the device location.
 * Each test clears the data through Datos.limpiar and seeds users through Datos.usuario. The
 * assertions treat the most recently seeded user as the one searching. abrirBuscar opens the
 * activity on the wanted sub-tab and idles after each tab change. tarjeta finds a laid-out card by
 * its name-and-age text, and fecha writes birth dates in the d-m-yyyy form the profiles use. The
 * static control keeps the latest controller so a test can cycle that activity's lifecycle.
 */
package bridavo.com.bridavo.vista.buscar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** La pestaña Buscar: misma ciudad, personalizada y tiempo real. */
@RunWith(RobolectricTestRunner.class)
public class BuscarTest {

    /**
     * Fixed once per class load; birth dates are built relative to it so the expected ages hold on
     * whatever day the tests run.
     */
    private static final LocalDate HOY = LocalDate.now();
    /**
     * Overwritten by every abrirBuscar call, so it always drives the most recently opened
     * activity.
     */
    private static ActivityController<MainV2Activity> control;

    @Before
    public void setUp() {
        // Runs before every test so users and coordinates from an earlier test cannot change card
        // counts or spinner contents.
        Datos.limpiar();
    }

    // Tarjetas de la misma ciudad y género buscado, la propia atenuada, chat, perfil, siguiente/deshacer
    @Test
    public void mismaCiudad() {
        // Nadie en su ciudad: "volver a buscar" se ve por encima del cargando
        Datos.usuario(Datos.correoNuevo(), "Iker", "Hombre", "1-1-1990", "España", "Bilbao", 43.26, -2.93);
        // Iker is alone in Bilbao, so the stack has no one to show.
        View vacia = abrirBuscar(0).findViewById(R.id.volverBuscarMiCiudad);
        assertSame(vacia, Datos.delante(vacia));

        // Sin coordenadas en su perfil no hay búsqueda, pero el cargando se quita
        sinCoordenada(Datos.usuario(Datos.correoNuevo(), "Olga", "Hombre", "1-1-1990", "España", "Toledo", 39.86, -4.02));
        // sinCoordenada removes Olga's latitud, and the loading overlay must still end up GONE.
        assertEquals(View.GONE, abrirBuscar(0).findViewById(R.id.loadingScreenBuscarMiCiudad).getVisibility());

        String ana = Datos.usuario(Datos.correoNuevo(), "Ana", "Mujer", fecha(HOY.minusYears(30).minusMonths(2)),
                "España", "Madrid", 40.4368, -3.7038);
        Datos.usuario(Datos.correoNuevo(), "Carlos", "Hombre", "1-1-1990", "España", "Madrid", 40.4, -3.7);
        Datos.usuario(Datos.correoNuevo(), "Dora", "Mujer", "1-1-1990", "España", "Sevilla", 37.4, -6.0);
        // Yo, a woman in Madrid, is seeded last and searches. The stack holds two items, her own
        // card and Ana's: Carlos is left out by gender and Dora by city.
        Datos.usuario(Datos.correoNuevo(), "Yo", "Mujer", "1-1-1990", "España", "Madrid", 40.4168, -3.7038);

        MainV2Activity main = abrirBuscar(0);
        CardStackView cards = main.findViewById(R.id.card_stack_view);
        assertEquals(2, cards.getAdapter().getItemCount());

        View propia = tarjeta(cards, null);
        assertEquals(View.GONE, propia.findViewById(R.id.item_name).getVisibility());
        // The searcher's own card hides the name and dims the image to 0.7 alpha.
        assertEquals(0.7f, propia.findViewById(R.id.imgBuscarPersIMG).getAlpha(), 0.001f);

        View tarjetaAna = tarjeta(cards, "Ana, 30");
        // Ana and Yo share a longitude and differ by 0.02 degrees of latitude, about 0.02 × 111.2
        // ≈ 2.22 km; formatDist keeps one truncated decimal between 1 and 10 km, so the card shows
        // 2.2km.
        assertEquals("a unos 2.2km", texto(tarjetaAna, R.id.item_city));

        tarjetaAna.findViewById(R.id.btnBusquedaMiCiudadCHATEAR).performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ana, chat.getStringExtra("FRINED_USER_ID"));
        assertEquals("Ana", chat.getStringExtra("FRINED_USER_NOMBRE"));
        assertEquals("NO_IMG", chat.getStringExtra("FRINED_USER_IMG"));

        tarjetaAna.performClick();
        Intent perfil = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileToVisitActivity.class.getName(), perfil.getComponent().getClassName());
        assertEquals(ana, perfil.getStringExtra("FRINED_USER_ID"));
        assertEquals("30", perfil.getStringExtra("FRINED_USER_EDAD"));
        // The profile gets the age as a string and the distance without the "a unos " prefix shown
        // on the card.
        assertEquals("2.2km", perfil.getStringExtra("FRINED_USER_DISTANCIA"));

        // Siguiente y deshacer; al acabar las tarjetas aparece "volver a buscar"
        CardStackLayoutManager manager = (CardStackLayoutManager) cards.getLayoutManager();
        View volver = main.findViewById(R.id.volverBuscarMiCiudad);
        // With two cards, SIGUIENTE and then DESHACER must bring the first card back to the top.
        main.findViewById(R.id.btnBusquedaMiCiudadSIGUIENTE).performClick();
        main.findViewById(R.id.btnBusquedaMiCiudadDESHACER).performClick();
        assertEquals(0, manager.getTopPosition());
        main.findViewById(R.id.btnBusquedaMiCiudadSIGUIENTE).performClick();
        assertEquals(View.GONE, volver.getVisibility());
        // The second SIGUIENTE after the undo empties the two-card stack, and only then does the
        // retry view appear.
        main.findViewById(R.id.btnBusquedaMiCiudadSIGUIENTE).performClick();
        assertEquals(View.VISIBLE, volver.getVisibility());
        main.findViewById(R.id.btnVolverBuscarMiCiudad).performClick();
        // One simulated second lets the reload and the posted callbacks finish before the retry
        // view and the top position are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, volver.getVisibility());
        assertEquals(1, manager.getTopPosition());
    }

    // Edades alrededor del cumpleaños, como las muestran las tarjetas (diciembre incluido);
    // con el mes 1-12 pasado tal cual a Calendar.set, "Hoy" saldría con 19
    @Test
    public void edadesEnLasTarjetas() {
        // The first of December forty years back: in any month before December the age is 39, and
        // from December 1 on it is 40, so the expected value comes from Period.between.
        LocalDate diciembre = LocalDate.of(HOY.getYear() - 40, 12, 1);
        // Hoy turns 20 today, while Manana turns 20 tomorrow and must still show 19.
        Datos.usuario(Datos.correoNuevo(), "Hoy", "Mujer", fecha(HOY.minusYears(20)), "Perú", "Lima", -12.0, -77.0);
        Datos.usuario(Datos.correoNuevo(), "Manana", "Mujer", fecha(HOY.plusDays(1).minusYears(20)),
                "Perú", "Lima", -12.0, -77.0);
        Datos.usuario(Datos.correoNuevo(), "Dic", "Mujer", fecha(diciembre), "Perú", "Lima", -12.0, -77.0);
        Datos.usuario(Datos.correoNuevo(), "Yo", "Hombre", "1-1-1990", "Perú", "Lima", -12.0, -77.0);

        // tarjeta() falla si ninguna tarjeta muestra ese nombre y edad
        CardStackView cards = abrirBuscar(0).findViewById(R.id.card_stack_view);
        tarjeta(cards, "Hoy, 20");
        tarjeta(cards, "Manana, 19");
        tarjeta(cards, "Dic, " + Period.between(diciembre, HOY).getYears());
    }

    // País y ciudad elegidos en los spinners; la fecha "d-m-yyyy" se lee bien
    @Test
    public void busquedaPersonalizada() {
        // Lea is listed in Paris but stored 0.1 degrees north of Yo's Madrid point, about 11.1 km
        // away; at 10 km and above formatDist shows whole kilometres, so the text is 11km.
        Datos.usuario(Datos.correoNuevo(), "Lea", "Mujer", fecha(HOY.minusYears(24)),
                "Francia", "Paris", 40.5168, -3.7038);
        Datos.usuario(Datos.correoNuevo(), "Ines", "Mujer", "1-1-1990", "Francia", "Lyon", 45.7, 4.8);
        // Sin coordenadas propias la tarjeta sale, sin distancia
        sinCoordenada(Datos.usuario(Datos.correoNuevo(), "Sin", "Hombre", "1-1-1990", "Francia", "Lyon", 45.7, 4.8));
        MainV2Activity sin = abrirBuscar(1);
        ((Spinner) sin.findViewById(R.id.spinnerBusquedaPersCiudades)).setSelection(2);
        Datos.idle();
        View tarjetaSin = tarjeta(sin.findViewById(R.id.card_stack_viewBusquedaPersonalizada), "Lea, 24");
        assertEquals(View.GONE, tarjetaSin.findViewById(R.id.layoutUbicacionCardStack).getVisibility());

        Datos.usuario(Datos.correoNuevo(), "Yo", "Hombre", "1-1-1990", "España", "Madrid", 40.4168, -3.7038);

        MainV2Activity main = abrirBuscar(1);
        Spinner paises = main.findViewById(R.id.spinnerBusquedaPersPaises);
        Spinner ciudades = main.findViewById(R.id.spinnerBusquedaPersCiudades);
        // Two countries come from the seeded users, with España first.
        assertEquals(2, paises.getCount());
        assertEquals("España", paises.getItemAtPosition(0));
        assertEquals("Francia", paises.getItemAtPosition(1));

        paises.setSelection(1);
        Datos.idle();
        // Position 0 holds the separator, so the real cities start at position 1.
        assertEquals(3, ciudades.getCount());
        assertEquals("----------", ciudades.getItemAtPosition(0));
        assertEquals("Lyon", ciudades.getItemAtPosition(1));
        assertEquals("Paris", ciudades.getItemAtPosition(2));
        // El separador no busca: los spinners siguen a la vista
        View spinners = main.findViewById(R.id.layoutSpinnersBusquedaPersonalizada);
        assertEquals(View.VISIBLE, spinners.getVisibility());

        // Choosing Paris starts the search and hides the spinners; Ines is in Lyon, so Lea is the
        // only card.
        ciudades.setSelection(2);
        Datos.idle();
        assertEquals(View.GONE, spinners.getVisibility());
        CardStackView cards = main.findViewById(R.id.card_stack_viewBusquedaPersonalizada);
        assertEquals(1, cards.getAdapter().getItemCount());
        assertEquals("a unos 11km", texto(tarjeta(cards, "Lea, 24"), R.id.item_city));
        // Al volver de otra pantalla (chat, perfil) las tarjetas siguen
        control.pause().stop().restart().resume();
        Datos.idle();
        tarjeta(cards, "Lea, 24");

        main.findViewById(R.id.btnBusquedaPersonalizadaVolverABuscar).performClick();
        assertEquals(View.VISIBLE, spinners.getVisibility());

        // Otro país elegido: un alta en Francia no cambia sus ciudades
        paises.setSelection(0);
        Datos.idle();
        Datos.usuario(Datos.correoNuevo(), "Zoe", "Mujer", "1-1-1990", "Francia", "Niza", 43.7, 7.26);
        assertEquals(2, ciudades.getCount());
        assertEquals("Madrid", ciudades.getItemAtPosition(1));
    }

    // Permiso, ubicación del dispositivo, país/ciudad del Geocoder y sus tarjetas
    @Test
    @Config(shadows = GeocoderFijo.class)
    public void tiempoReal() {
        Datos.usuario(Datos.correoNuevo(), "Lea", "Mujer", fecha(HOY.minusYears(24)),
                "Francia", "Paris", 40.5168, -3.7038);
        Datos.usuario(Datos.correoNuevo(), "Yo", "Hombre", "1-1-1990", "España", "Madrid", 40.4168, -3.7038);
        Application app = RuntimeEnvironment.getApplication();
        Address direccion = new Address(Locale.getDefault());
        direccion.setCountryName("Francia");
        direccion.setLocality("Paris");
        // GeocoderFijo returns this list for any coordinates; the test swaps the static field
        // between location fixes.
        GeocoderFijo.direcciones = Collections.singletonList(direccion);

        MainV2Activity main = abrirBuscar(2);
        // Opening the real-time sub-tab requests fine location. The permission is granted on the
        // shadow Application before the result is delivered, so the activity's later permission
        // checks pass.
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, pedido.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Datos.idle();

        // The asserted 11km further down is Lea's distance from Yo's stored Madrid coordinates;
        // from this Paris fix it would be hundreds of kilometres, so card distances do not come
        // from the device position.
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(48.85);
        gps.setLongitude(2.35);
        gps.setTime(System.currentTimeMillis());
        // Un sitio sin dirección no busca, pero quita el cargando
        GeocoderFijo.direcciones = Collections.emptyList();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        Datos.idle();
        assertEquals(View.GONE, main.findViewById(R.id.loadingScreenBusquedaTiempoReal).getVisibility());
        GeocoderFijo.direcciones = Collections.singletonList(direccion);
        // The wall-clock time and the elapsed-realtime stamp both move 20 seconds ahead, so the
        // second fix at the same point counts as a later reading rather than a repeat of the
        // first.
        gps.setTime(gps.getTime() + 20000);
        gps.setElapsedRealtimeNanos(20_000_000_000L);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        Datos.idle();

        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutTxtLocation).getVisibility());
        // The location label joins the Geocoder's country name and locality with a slash.
        assertEquals("Francia/Paris", texto(main.getWindow().getDecorView(), R.id.txtLocation));
        CardStackView cards = main.findViewById(R.id.card_stack_viewBusquedaTiempoReal);
        assertEquals("a unos 11km", texto(tarjeta(cards, "Lea, 24"), R.id.item_city));
    }

    // Sin permiso de ubicación se abren los ajustes de la app
    @Test
    public void tiempoRealPermisoDenegado() {
        Datos.usuario(Datos.correoNuevo(), "Yo", "Hombre", "1-1-1990", "España", "Madrid", 40.4168, -3.7038);
        MainV2Activity main = abrirBuscar(2);
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        // Starts recorded so far are dropped, so the next started intent is the one triggered by
        // the denial.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Datos.idle();

        Intent ajustes = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, ajustes.getAction());
        // The settings screen targets this app through a package: URI built from its package name.
        assertEquals("package:bridavo.com.bridavo", ajustes.getDataString());
        assertEquals(View.GONE, main.findViewById(R.id.layoutTxtLocation).getVisibility());
    }

    /** El Geocoder da la dirección fijada (la sombra de Robolectric la guarda por instancia). */
    @Implements(Geocoder.class)
    public static class GeocoderFijo {
        /**
         * Static, so every Geocoder instance and every test that installs this shadow read the
         * same list.
         */
        static List<Address> direcciones;

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int max) {
            return direcciones;
        }
    }

    /** Abre la pantalla principal, la pestaña Buscar y la sub-pestaña dada. */
    private static MainV2Activity abrirBuscar(int subPestania) {
        // Each call builds a new activity, so cards and spinners never come from an earlier one.
        control = Robolectric.buildActivity(MainV2Activity.class).setup();
        MainV2Activity main = control.get();
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(0).select();
        Datos.idle();
        if (subPestania > 0) {
            ((TabLayout) main.findViewById(R.id.tab_layoutDemo)).getTabAt(subPestania).select();
            Datos.idle();
        }
        return main;
    }

    /** La tarjeta con ese texto de nombre y edad; con null, la propia (sin nombre a la vista). */
    private static View tarjeta(ViewGroup cards, String nombreEdad) {
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            TextView nombre = card.findViewById(R.id.item_name);
            // With null, the match is the card whose name view is GONE, the searcher's own.
            // Otherwise the name view must be visible with exactly that text. Only currently
            // laid-out children are searched.
            if (nombreEdad == null ? nombre.getVisibility() == View.GONE
                    : nombre.getVisibility() == View.VISIBLE && nombreEdad.contentEquals(nombre.getText())) {
                return card;
            }
        }
        // Fails the test with the missing text; edadesEnLasTarjetas relies on this to check the
        // ages.
        throw new AssertionError("Sin tarjeta " + nombreEdad);
    }

    private static void sinCoordenada(String uid) {
        // Only the latitud child under Usuarios/uid is removed, and the tests treat that user as
        // having no coordinates.
        FirebaseDatabase.getInstance().getReference().child("Usuarios").child(uid).child("latitud").removeValue();
        Datos.idle();
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String fecha(LocalDate dia) {
        // There is no zero padding: day 5 of month 3 gives 5-3- followed by the four-digit year.
        return dia.getDayOfMonth() + "-" + dia.getMonthValue() + "-" + dia.getYear();
    }
}
