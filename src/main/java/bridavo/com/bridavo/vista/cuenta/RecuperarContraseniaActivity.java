/*
 * Lets the user ask FirebaseAuth to send a password reset email: a text watcher enables the button
 * once the trimmed address is longer than 7 characters, and a click sends the request for that
 * address. When the request completes, the field is cleared and either the confirmation text fades
 * in or a toast reports the error.
 */
package bridavo.com.bridavo.vista.cuenta;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

public class RecuperarContraseniaActivity extends AppCompatActivity {

    //Objetos de interfaz de usuario
    private TextInputEditText txtEntradaCorreo;
    private Button btnRecuperarPass;
    private TextView txtInfo;

    //Otros objetos
    private FirebaseAuth auth;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar_contrasenia);

        init(); //Inicializacion del layout

        //Comprobamos que el campo de correo este debidamente rellenado
        txtEntradaCorreo.addTextChangedListener(txtWatcherCorreo);

        btnRecuperarPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read at click time through getCorreo, so it is trimmed; the
                // result arrives asynchronously in the listener.
                auth.sendPasswordResetEmail(getCorreo()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            // Clearing the field fires the watcher with empty text, which disables
                            // the button again until a new address is typed.
                            txtEntradaCorreo.setText("");
                            // Fades the confirmation view to full opacity over 300 ms; nothing in
                            // this class fades it back out, so it stays visible for later
                            // requests.
                            txtInfo.animate().alpha(1).setDuration(300);
                        }else {
                            txtEntradaCorreo.setText("");
                            Toast.makeText(RecuperarContraseniaActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });

    }



    /*Método encargado de incializar los objetos de la interfaz*/
    private void init() {
        auth = FirebaseAuth.getInstance();
        txtEntradaCorreo = findViewById(R.id.txtRecuperarPassCorreo);
        btnRecuperarPass = findViewById(R.id.btnRecuperarPass);
        txtInfo = findViewById(R.id.txtEmailEnviado);
    }


    private TextWatcher txtWatcherCorreo = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Only the length is checked, not the email format, so for example "12345678" enables
            // the button, and a malformed address comes back as a failed task in the else branch.
            if (txtEntradaCorreo.getText().toString().trim().length() > 7){
                btnRecuperarPass.setEnabled(true);
            }else {
                btnRecuperarPass.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /*Getter*/
    private String getCorreo(){
        return txtEntradaCorreo.getText().toString().trim();
    }
}
