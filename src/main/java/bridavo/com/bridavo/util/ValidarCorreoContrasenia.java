/*
 * Checks sign-up and login form fields shown in Material text-input layouts. Each check reads an
 * EditText's text; on failure it puts an error message on the matching TextInputLayout and returns
 * false, and on success it clears that error with null and returns true. The error messages come
 * from the activity's string resources, so the activity given to the constructor must be non-null
 * before any check fails.
 */
package bridavo.com.bridavo.util;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.util.Patterns;
import android.widget.EditText;

import bridavo.com.bridavo.R;

public class ValidarCorreoContrasenia {

    private Activity activity;

    public ValidarCorreoContrasenia(Activity activity){
        this.activity=activity;
    }

    public boolean esCorreoValido(EditText editText, TextInputLayout layout) {

        // Android's built-in email pattern must match the whole text, so an empty field fails.
        if(!Patterns.EMAIL_ADDRESS.matcher(getTxtCorreo(editText)).matches()){
            layout.setError(getError(R.string.error_correo));
            return false;
        }
        else {
            layout.setError(null);
            return true;
        }
    }

    public boolean contraseniaValida(EditText editText, TextInputLayout layout) {

        // Needs at least 4 characters: "abc" fails and "abcd" passes, and spaces count.
        if(getTxtContrasenia(editText).length()< 4){
            layout.setError(getError(R.string.error_contrasenia));
            return false;
        }
        else {
            layout.setError(null);
            return true;
        }
    }

    public boolean longitudContraseniaEsIgual(EditText mEditText, EditText mEditText2,
                                              TextInputLayout mtextInputLayout, TextInputLayout mtextInputLayout2) {

        // Compares only lengths, so "abcd" and "wxyz" pass here; contraseniaEsIgual is what
        // compares the content. Both layouts get the same error so that it shows under both
        // fields.
        if (mEditText.getText().length() == mEditText2.getText().length()) {
            mtextInputLayout2.setError(null);
            mtextInputLayout.setError(null);
           return true;
        } else {
            mtextInputLayout2.setError(getError(R.string.error_longitud_contrasenia));
            mtextInputLayout.setError(getError(R.string.error_longitud_contrasenia));
            return false;
        }
    }

    public boolean contraseniaEsIgual(EditText mEditText, EditText mEditText2, TextInputLayout mtextInputLayout, TextInputLayout mtextInputLayout2) {

        // Exact, case-sensitive match: "Clave" and "clave" fail.
        if (mEditText.getText().toString().equals(mEditText2.getText().toString())) {
            mtextInputLayout2.setError(null);
            mtextInputLayout.setError(null);
            return true;

        } else {
            mtextInputLayout2.setError(getError(R.string.error_diferente_contrasenia));
            mtextInputLayout.setError(getError(R.string.error_diferente_contrasenia));
            return false;
        }
    }

    public boolean aliasEsValido(EditText editText, TextInputLayout layout) {

        // An alias needs at least 3 characters.
        if(getTxtCCliente(editText).length()< 3){

            layout.setError(getError(R.string.error_cod_clinete));
            return false;

        } else {

            layout.setError(null);
            return true;
        }
    }

    public String getTxtCorreo(EditText editText){
        return editText.getText().toString();
    }

    public String getTxtContrasenia(EditText editText){

        return editText.getText().toString();
    }
    public String getTxtCCliente(EditText editText){

        return editText.getText().toString();
    }

    /**
     * Turns a string resource id into text in the activity's current locale.
     */
    private String getError(int string){
        return activity.getResources().getString(string);
    }
}
