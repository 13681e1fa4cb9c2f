/*
 * Checks IntroSliderActivity as opened with the extra "KEY_INTRO". With "SPLASH", the btn_next
 * button walks the three pages, stores introSlider_id=true in introSlider_prefs and moves on to
 * LoginActivity. With "MENU", only btn_next_VerIntro shows, and the last page just closes the
 * screen without storing anything.
 */
package bridavo.com.bridavo.vista.introslider;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** La intro de tres páginas, desde el splash y desde el menú. */
@RunWith(RobolectricTestRunner.class)
public class IntroSliderTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The flag that records whether the intro was completed from the splash.
     */
    private final SharedPreferences prefIntro = app.getSharedPreferences("introSlider_prefs", Context.MODE_PRIVATE);

    @Test
    public void desdeElSplashGuardaLaIntroYAbreElLogin() {
        IntroSliderActivity intro = abrir("SPLASH");
        Button next = intro.findViewById(R.id.btn_next);
        ViewPager pager = intro.findViewById(R.id.view_pager);
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, intro.findViewById(R.id.btn_next_VerIntro).getVisibility());
        // The pager holds three pages, so two clicks reach the last one.
        assertEquals(3, pager.getAdapter().getCount());

        next.performClick();
        Datos.idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(app.getString(R.string.next), next.getText().toString());

        next.performClick();
        Datos.idle();
        assertEquals(2, pager.getCurrentItem());
        // On the last page the label switches from the "next" string to the "start" string.
        assertEquals(app.getString(R.string.start), next.getText().toString());
        // The flag is written only by the final click, not while paging.
        assertFalse(prefIntro.getBoolean("introSlider_id", false));

        next.performClick();
        Datos.idle();
        assertTrue(prefIntro.getBoolean("introSlider_id", false));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void desdeElMenuFinalizarSoloCierra() {
        IntroSliderActivity intro = abrir("MENU");
        Button volver = intro.findViewById(R.id.btn_next_VerIntro);
        assertEquals(View.GONE, intro.findViewById(R.id.btn_next).getVisibility());
        assertEquals(View.VISIBLE, volver.getVisibility());

        volver.performClick();
        // Two clicks move from page 0 to page 2, where the label becomes "Finalizar".
        volver.performClick();
        Datos.idle();
        assertEquals("Finalizar", volver.getText().toString());
        assertFalse(intro.isFinishing());

        volver.performClick();
        Datos.idle();
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
        // From the menu, finishing neither opens another screen nor writes the intro flag.
        assertFalse(prefIntro.contains("introSlider_id"));
    }

    private IntroSliderActivity abrir(String origen) {
        // The "KEY_INTRO" value picks which button and which finish behavior the screen uses.
        Intent intent = new Intent(app, IntroSliderActivity.class).putExtra("KEY_INTRO", origen);
        IntroSliderActivity intro = Robolectric.buildActivity(IntroSliderActivity.class, intent).setup().get();
        Datos.idle();
        return intro;
    }
}
