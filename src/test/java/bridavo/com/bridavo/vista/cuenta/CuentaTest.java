/*
 * Drives the login, password-recovery and registration screens under Robolectric, starting each
 * test from a freshly built LoginActivity. Tests type into fields with escribir and click buttons.
 * They then let queued work run with Datos.idle, or by advancing the main looper, before checking
 * several results: toasts, the "correo_id" and "contrasenia_id" preferences, the signed-in
 * FirebaseAuth user, database values read through Datos.valor, and the next started activity. The
 * nested GeocoderSevilla shadow, installed through @Config, makes every reverse geocode answer
 * España/Sevilla, so the location text shown on registration is predictable. The helpers
 * registrado, sevilla and rellenar build the shared fixtures: an existing account, a GPS fix at
 * 37.38/-5.98 and a filled registration form.
 */
package bridavo.com.bridavo.vista.cuenta;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login, recuperar contraseña y registro, empezando en la pantalla de login. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CuentaTest.GeocoderSevilla.class)
public class CuentaTest {

    /**
     * Expected toast after a failed login or a rejected sign-up. The recovery screen's toast lacks
     * the final period, so that test compares its own literal instead.
     */
    private static final String ERROR = "Se ha producido un error. Por favor, vuelve a intentarlo.";

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the screens write credentials into. Tests check "correo_id" and
     * "contrasenia_id" here to tell whether a login or sign-up was stored.
     */
    private final SharedPreferences prefDatos = app.getSharedPreferences("datosUsuarios_prefs", Context.MODE_PRIVATE);
    private LoginActivity login;

    @Before
    public void setUp() {
        // Runs before the activity is built, so LoginActivity starts from the state Datos.limpiar
        // leaves, not from the previous test's accounts.
        Datos.limpiar();
        // setup() takes the activity through create, start and resume, so its views exist and can
        // be found at once.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void iniciarSesionGuardaLosDatosYAbreLaPantallaPrincipal() {
        String correo = Datos.correoNuevo();
        // Datos.usuario returns the new account's uid, which is compared later with the signed-in
        // user.
        String uid = Datos.usuario(correo, "Ana", "Mujer", "5-3-1995", "España", "Madrid", 40.41, -3.70);
        // Signing out makes the click below the only thing that can produce a current user.
        FirebaseAuth.getInstance().signOut();
        // The stored address is asserted without the trailing space, so the screen must trim the
        // input before using it.
        escribir(login, R.id.txt_login_correo, correo + " ");     // el espacio que añade el teclado
        escribir(login, R.id.txt_login_contrasenia, "secreto1");
        login.findViewById(R.id.btn_login_entrar).performClick();
        // The click starts an asynchronous sign-in; nothing below is settled until the queued work
        // has run.
        Datos.idle();

        assertEquals(correo, prefDatos.getString("correo_id", null));
        assertEquals("secreto1", prefDatos.getString("contrasenia_id", null));
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals(MainV2Activity.class.getName(), siguiente(login).getComponent().getClassName());
        // On success the login screen closes itself after starting MainV2Activity.
        assertTrue(login.isFinishing());
    }

    @Test
    public void entrarSoloConCorreoValidoYContraseniaLarga() {
        TextView entrar = login.findViewById(R.id.btn_login_entrar);
        assertFalse(entrar.isEnabled());
        escribir(login, R.id.txt_login_correo, "a@b.es");           // corto
        escribir(login, R.id.txt_login_contrasenia, "secreto1");
        assertFalse(entrar.isEnabled());
        escribir(login, R.id.txt_login_correo, "ana.correo.es");    // sin @
        escribir(login, R.id.txt_login_contrasenia, "secreto1");
        assertFalse(entrar.isEnabled());
        escribir(login, R.id.txt_login_correo, "ana@correo.es");
        escribir(login, R.id.txt_login_contrasenia, "12345");
        assertFalse(entrar.isEnabled());
        escribir(login, R.id.txt_login_contrasenia, "123456");
        assertTrue(entrar.isEnabled());
        // Primero la contraseña, después el correo
        escribir(login, R.id.txt_login_correo, "");
        // The rule is re-evaluated whenever either field changes. An empty email keeps the button
        // off even with a valid password, and typing the email afterwards turns it on.
        escribir(login, R.id.txt_login_contrasenia, "1234567");
        assertFalse(entrar.isEnabled());
        escribir(login, R.id.txt_login_correo, "ana@correo.es");
        assertTrue(entrar.isEnabled());
    }

    @Test
    public void contraseniaIncorrectaAvisaYSeQueda() {
        String correo = registrado();
        escribir(login, R.id.txt_login_correo, correo);
        // "secreto9" differs from the "secreto1" that registrado sets up.
        escribir(login, R.id.txt_login_contrasenia, "secreto9");
        login.findViewById(R.id.btn_login_entrar).performClick();
        Datos.idle();

        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(siguiente(login));
        assertFalse(login.isFinishing());
        // A failed login must store nothing and leave no signed-in user.
        assertFalse(prefDatos.contains("correo_id"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void recuperarContrasenia() {
        String correo = registrado();
        login.findViewById(R.id.btn_login_cont_olvidada).performClick();
        // abrir checks that the forgot-password button launched RecuperarContraseniaActivity, then
        // builds that activity from the same intent.
        Activity recuperar = abrir(siguiente(login), RecuperarContraseniaActivity.class);
        TextView boton = recuperar.findViewById(R.id.btnRecuperarPass);
        View enviado = recuperar.findViewById(R.id.txtEmailEnviado);
        assertFalse(boton.isEnabled());
        escribir(recuperar, R.id.txtRecuperarPassCorreo, "a@b.com");
        assertFalse(boton.isEnabled());

        // Una dirección sin cuenta: aviso de error y el texto sigue oculto
        escribir(recuperar, R.id.txtRecuperarPassCorreo, Datos.correoNuevo());
        assertTrue(boton.isEnabled());
        boton.performClick();
        // Advances the main looper by one second so the send request and its UI reaction both run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Se ha producido un error. Por favor, vuelve a intentarlo", ShadowToast.getTextOfLatestToast());
        // Alpha 0 means the "email sent" text stays hidden after a failure.
        assertEquals(0f, enviado.getAlpha(), 0f);

        escribir(recuperar, R.id.txtRecuperarPassCorreo, correo);
        boton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // On success the confirmation text becomes fully visible and the email field is cleared.
        assertEquals(1f, enviado.getAlpha(), 0f);
        assertEquals("", ((TextView) recuperar.findViewById(R.id.txtRecuperarPassCorreo)).getText().toString());
    }

    @Test
    public void registroEscribeUsuarioYBusquedaYAbreLaPantallaPrincipal() {
        login.findViewById(R.id.btn_login_registro).performClick();
        Activity registro = abrir(siguiente(login), RegistroV2Activity.class);

        // Pide el permiso de ubicación; el usuario lo concede
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(registro).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric does not answer permission requests on its own, so the test grants the
        // permission on the application and then delivers the result callback with the recorded
        // request code.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        registro.onRequestPermissionsResult(shadowOf(registro).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Datos.idle();
        // Sin última posición conocida: vale la primera que llega
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(sevilla());
        Datos.idle();
        // Country and city come from GeocoderSevilla, joined with "/".
        assertEquals("España/Sevilla", ((TextView) registro.findViewById(R.id.txtRegistroUbicacion)).getText().toString());

        String correo = Datos.correoNuevo();
        rellenar(registro, "Lucas", correo, "clave123", "clave123");
        registro.findViewById(R.id.rbRegistroHombre).performClick();
        registro.findViewById(R.id.btnRegistroCrearCuenta).performClick();
        Datos.idle();

        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        Map<?, ?> usuario = (Map<?, ?>) Datos.valor("Usuarios/" + uid);
        assertEquals("Lucas", usuario.get("alias"));
        assertEquals("España", usuario.get("pais"));
        assertEquals("Sevilla", usuario.get("ciudad"));
        // The picker set month index 11, which Calendar counts from 0 as December, so the stored
        // date reads "24-12-1990".
        assertEquals("24-12-1990", usuario.get("fecha_nacimiento"));
        assertEquals("Hombre", usuario.get("genero"));
        assertEquals("NO_IMG", usuario.get("imagen"));
        assertEquals("NO_INTERESES", usuario.get("intereses"));
        // Coordinates are stored as strings carrying the same two decimals the sevilla() fix uses.
        assertEquals("37.38", usuario.get("latitud"));
        assertEquals("-5.98", usuario.get("longitud"));
        // Registration also writes a second, smaller copy under Paises/country/city/gender/uid. It
        // keeps alias, birth date, image and coordinates.
        Map<?, ?> busqueda = (Map<?, ?>) Datos.valor("Paises/España/Sevilla/Hombre/" + uid);
        assertEquals("Lucas", busqueda.get("alias"));
        assertEquals("24-12-1990", busqueda.get("fecha_nacimiento"));
        assertEquals("NO_IMG", busqueda.get("imagen"));
        assertEquals("37.38", busqueda.get("latitud"));
        assertEquals("-5.98", busqueda.get("longitud"));

        assertEquals(correo, prefDatos.getString("correo_id", null));
        assertEquals("clave123", prefDatos.getString("contrasenia_id", null));
        assertEquals(MainV2Activity.class.getName(), siguiente(registro).getComponent().getClassName());
        assertTrue(registro.isFinishing());
    }

    @Test
    public void registroRechazadoNoEscribeNada() {
        // The permission is granted and a last known location is set before the activity is built,
        // so the screen gets its position without the request flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ubicacion();
        Activity registro = Robolectric.buildActivity(RegistroV2Activity.class).setup().get();
        Datos.idle();

        // Dirección ya en uso: la cuenta se rechaza con un aviso
        String correo = Datos.correoNuevo();
        // Creates an account with this address directly, so the later sign-up with the same
        // address is refused.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(correo, "secreto1");
        Datos.idle();
        // Signs out so a current user after the click could only come from the registration.
        FirebaseAuth.getInstance().signOut();
        rellenar(registro, "Lucas", correo, "clave123", "clave123");
        registro.findViewById(R.id.btnRegistroCrearCuenta).performClick();
        Datos.idle();
        assertEquals(ERROR, ShadowToast.getTextOfLatestToast());

        // A refused sign-up must leave both the Usuarios and the Paises trees empty.
        assertNull(Datos.valor("Usuarios"));
        assertNull(Datos.valor("Paises"));
        assertFalse(prefDatos.contains("correo_id"));
        assertNull(siguiente(registro));
        assertFalse(registro.isFinishing());
    }

    /** Una cuenta con contraseña "secreto1", sin sesión iniciada. */
    private static String registrado() {
        String correo = Datos.correoNuevo();
        // Madrid data with password "secreto1". Only the email is returned because callers log in
        // with it.
        Datos.usuario(correo, "Ana", "Mujer", "5-3-1995", "España", "Madrid", 40.41, -3.70);
        FirebaseAuth.getInstance().signOut();
        return correo;
    }

    /** La última posición conocida del dispositivo. */
    private void ubicacion() {
        // Sets a last known GPS fix, so a screen that reads it gets Sevilla without waiting for
        // live updates.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, sevilla());
    }

    private static Location sevilla() {
        // The 37.38/-5.98 coordinates match the latitud and longitud strings asserted after
        // registration.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.38);
        location.setLongitude(-5.98);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** El Geocoder del dispositivo sitúa cualquier posición en España/Sevilla (el de Robolectric
     *  guarda la respuesta en cada instancia, y la pantalla crea la suya). */
    @Implements(Geocoder.class)
    public static class GeocoderSevilla {
        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int max) {
            // The coordinates and max are ignored. The single Address carries only the country and
            // locality that the registration screen shows.
            Address address = new Address(Locale.getDefault());
            address.setCountryName("España");
            address.setLocality("Sevilla");
            return Collections.singletonList(address);
        }
    }

    /** Rellena el formulario; la fecha se elige en el DatePickerDialog (24 de diciembre de 1990). */
    private static void rellenar(Activity registro, String alias, String correo, String clave, String repetir) {
        escribir(registro, R.id.txtRegistroAlias, alias);
        escribir(registro, R.id.txtRegistroCorreo, correo);
        escribir(registro, R.id.txtRegistroContrasenia, clave);
        escribir(registro, R.id.txtRegistroRepetirContrasenia, repetir);
        // Clicking the birth-date field opens a DatePickerDialog, which ShadowDialog then hands
        // back as the latest dialog.
        registro.findViewById(R.id.txtRegistroFechaNacimiento).performClick();
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months are 0-based: 11 is December.
        dialogo.updateDate(1990, 11, 24);
        // Confirming through the positive button, rather than only updating the picker, is what
        // sends the date back to the form.
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Datos.idle();
    }

    /**
     * setText triggers the field's text listeners, which is how the enable checks on the buttons
     * get re-run.
     */
    private static void escribir(Activity activity, int id, String texto) {
        ((TextView) activity.findViewById(id)).setText(texto);
    }

    /**
     * getNextStartedActivity removes the intent it returns. A second call gives the following one
     * or null, and null means nothing was started.
     */
    private static Intent siguiente(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Activity abrir(Intent intent, Class<? extends Activity> clase) {
        // Fails the test if the intent targets another screen, before building the activity from
        // it.
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(clase, intent).setup().get();
        Datos.idle();
        return activity;
    }
}
