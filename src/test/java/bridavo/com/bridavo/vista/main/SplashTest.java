/*
 * Robolectric tests of app start-up: one test runs the splash four times in a row, changing
 * SharedPreferences and Datos between runs, and checks which screen each run opens; the other
 * checks the notification channels the application has already created. The helper arrancar builds
 * a fresh SplashActivity, advances the main looper and returns the single Intent it started, so
 * each route check depends on the preferences and data left by the step before it.
 */
package bridavo.com.bridavo.vista.main;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;
import bridavo.com.bridavo.vista.introslider.IntroSliderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arranque de la app y a qué pantalla lleva el splash. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Datos.limpiar();
    }

    @Test
    public void lasTresRutasDelSplash() {
        // Primera vez: la intro, avisada de que viene del splash
        Intent intro = arrancar();
        assertEquals(IntroSliderActivity.class.getName(), intro.getComponent().getClassName());
        // The KEY_INTRO extra tells the intro where it was opened from; the options menu sends
        // "MENU" instead.
        assertEquals("SPLASH", intro.getStringExtra("KEY_INTRO"));

        // Intro vista y nadie con sesión: login
        app.getSharedPreferences("introSlider_prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("introSlider_id", true).commit();
        // commit() writes synchronously, so the flag is already stored when the next splash reads
        // it.
        assertEquals(LoginActivity.class.getName(), arrancar().getComponent().getClassName());

        // Sesión iniciada y credenciales guardadas: pantalla principal
        String correo = Datos.correoNuevo();
        Datos.usuario(correo, "Ana", "Mujer", "5-3-1995", "España", "Madrid", 40.41, -3.70);
        Datos.sesionGuardada(correo);
        // Needs both the user record and sesionGuardada; the next step keeps both and changes only
        // the stored password.
        assertEquals(MainV2Activity.class.getName(), arrancar().getComponent().getClassName());

        // La contraseña guardada ya no vale: vuelta al login
        app.getSharedPreferences("datosUsuarios_prefs", Context.MODE_PRIVATE).edit()
                .putString("contrasenia_id", "otraClave").commit();
        assertEquals(LoginActivity.class.getName(), arrancar().getComponent().getClassName());
    }

    @Test
    public void laAplicacionCreaLosCanalesDeNotificacion() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("channel1"));
        assertNotNull(manager.getNotificationChannel("channel2"));
        assertEquals(NotificationManager.IMPORTANCE_MIN, manager.getNotificationChannel("channel1").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("channel2").getImportance());
    }

    /** Lanza el splash, deja acabar la animación del logo y devuelve la única pantalla que abre. */
    private Intent arrancar() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances simulated time by two seconds so delayed callbacks on the main looper run
        // before any Intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent encima = shadowOf(splash).getNextStartedActivity();
        assertNotNull(encima);
        // A second started Intent fails the test, so the splash must open exactly one screen and
        // then finish itself.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        return encima;
    }
}
