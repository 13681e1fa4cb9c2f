/*
 * Checks ValidarCorreoContrasenia against real EditText and TextInputLayout widgets inside a
 * Robolectric AppCompatActivity. Each check gets a failing value and then a passing one. The tests
 * assert the boolean result and the error left on the layout: the matching string resource on
 * failure, null on success. setUp builds fresh widgets for every test, so an error set in one test
 * cannot carry into another.
 */
package bridavo.com.bridavo.util;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import bridavo.com.bridavo.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Reglas del formulario de registro: cada comprobación marca o limpia el error de su campo. */
@RunWith(RobolectricTestRunner.class)
public class ValidarCorreoContraseniaTest {

    private Activity activity;
    private ValidarCorreoContrasenia validar;
    private EditText texto, texto2;
    private TextInputLayout layout, layout2;

    @Before
    public void setUp() {
        // The activity is the Context for the validator and the widgets, and its getString
        // resolves the expected messages in the assertions.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        validar = new ValidarCorreoContrasenia(activity);
        texto = new EditText(activity);
        texto2 = new EditText(activity);
        layout = new TextInputLayout(activity);
        layout2 = new TextInputLayout(activity);
    }

    @Test
    public void correoContraseniaYAlias() {
        texto.setText("ana@correo");
        assertFalse(validar.esCorreoValido(texto, layout));
        // getError returns a CharSequence, and String.valueOf turns it into a String; a null error
        // would become the text "null" and fail the equality instead of throwing.
        assertEquals(activity.getString(R.string.error_correo), String.valueOf(layout.getError()));
        texto.setText("ana@correo.es");
        assertTrue(validar.esCorreoValido(texto, layout));
        assertNull(layout.getError());

        // Three characters fail and four pass, so the password's minimum length lies between them.
        texto.setText("abc");
        assertFalse(validar.contraseniaValida(texto, layout));
        assertEquals(activity.getString(R.string.error_contrasenia), String.valueOf(layout.getError()));
        texto.setText("abcd");
        assertTrue(validar.contraseniaValida(texto, layout));
        assertNull(layout.getError());

        // Two letters fail and three pass for the alias; its error is the resource
        // error_cod_clinete.
        texto.setText("Al");
        assertFalse(validar.aliasEsValido(texto, layout));
        assertEquals(activity.getString(R.string.error_cod_clinete), String.valueOf(layout.getError()));
        texto.setText("Ana");
        assertTrue(validar.aliasEsValido(texto, layout));
        assertNull(layout.getError());
    }

    @Test
    public void repeticionDeLaContrasenia() {
        // La longitud solo compara tamaños; la igualdad, el texto
        texto.setText("abcd");
        texto2.setText("abcde");
        // Lengths 4 and 5 differ, so the length check fails and puts the same error on both
        // layouts.
        assertFalse(validar.longitudContraseniaEsIgual(texto, texto2, layout, layout2));
        assertEquals(activity.getString(R.string.error_longitud_contrasenia), String.valueOf(layout.getError()));
        assertEquals(activity.getString(R.string.error_longitud_contrasenia), String.valueOf(layout2.getError()));

        // "wxyz" matches the length of "abcd" but not its text, so the length check passes and
        // clears both errors, while the equality check then sets the different-password error on
        // both.
        texto2.setText("wxyz");
        assertTrue(validar.longitudContraseniaEsIgual(texto, texto2, layout, layout2));
        assertNull(layout.getError());
        assertNull(layout2.getError());
        assertFalse(validar.contraseniaEsIgual(texto, texto2, layout, layout2));
        assertEquals(activity.getString(R.string.error_diferente_contrasenia), String.valueOf(layout.getError()));
        assertEquals(activity.getString(R.string.error_diferente_contrasenia), String.valueOf(layout2.getError()));

        // With identical text the equality check passes and clears both errors it had just set.
        texto2.setText("abcd");
        assertTrue(validar.contraseniaEsIgual(texto, texto2, layout, layout2));
        assertNull(layout.getError());
        assertNull(layout2.getError());
    }
}
