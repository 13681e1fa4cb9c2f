/*
 * Lets the signed-in user type a suggestion and store it in Firebase Realtime Database under
 * Recomendaciones/<uid>/<push key>, as an object holding the text and the current date. onCreate
 * runs init first because the watcher and the click listener use the views and the database
 * reference that init binds. The send button is enabled only while the trimmed text is longer than
 * five characters. A successful write clears the field and disables the button again.
 */
package bridavo.com.bridavo.vista.menu.opciones;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import bridavo.com.bridavo.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Clase encargada de gestionar las recomendaciones que el usuario envía.
 */
public class RecomendMejorasActivity extends AppCompatActivity {

    private Button btnEnviar;
    private TextInputEditText txtRecomendacion;
    private String currentUserID;
    private FirebaseAuth auth;
    private DatabaseReference rootRecom;

    /**
     * Metodo que inicia la actividad.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recomend_mejoras);

        init();

        // Each edit re-checks the trimmed length, so the button follows the text as it is typed or
        // deleted.
        txtRecomendacion.addTextChangedListener(txtWatcherMensaje);

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviarRecomendacion();
            }
        });
    }

    /**
     * Vinculamos a la aplicacion los componentes.
     */
    private void init(){
        auth = FirebaseAuth.getInstance();
        // The uid becomes a path segment, so each user's suggestions are grouped under their own
        // node.
        currentUserID = auth.getCurrentUser().getUid();
        rootRecom = FirebaseDatabase.getInstance().getReference();

        btnEnviar =(Button) findViewById(R.id.btnRecomendacionEnviar);
        txtRecomendacion = (TextInputEditText) findViewById(R.id.txtRecomendacionTXT);
    }

    /**
     * Enviar la recomendación introducida por el usuario al servidor.
     */
    private void enviarRecomendacion(){
        // The raw map holds two string entries, "mensaje" and "fecha", which are written as one
        // child object.
        Map mensaje = new HashMap();
        mensaje.put("mensaje", getRecomendacion());
        mensaje.put("fecha", getCurrentDate());

        // push() creates a new unique key on each send, so repeated sends from the same user add
        // entries instead of overwriting earlier ones.
        rootRecom.child("Recomendaciones")
                .child(currentUserID)
                .push()
                .setValue(mensaje)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if(task.isSuccessful()){
                            Toast.makeText(getBaseContext(), "Recomendación enviada.",
                                    Toast.LENGTH_SHORT).show();
                            // Clearing the field also fires the watcher, which disables the button
                            // because the length is 0.
                            txtRecomendacion.setText("");
                            btnEnviar.setEnabled(false);
                        } else{
                            // On failure the text is left in place, so the user can press send
                            // again.
                            Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private TextWatcher txtWatcherMensaje = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // The length is checked after trim: "  hello " trims to 5 characters and keeps the
            // button disabled, while "hello!" has 6 and enables it.
            if (txtRecomendacion.getText().toString().trim().length() > 5){
                btnEnviar.setEnabled(true);
            } else{
                btnEnviar.setEnabled(false);
            }

        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    @SuppressLint("SimpleDateFormat")
    public String getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        // Stores only the day, in day/month/four-digit-year form, using the device's default time
        // zone.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
        return df.format(calendar.getTime());
    }

    public String getRecomendacion() {
        // Returns the text untrimmed, so any surrounding spaces are sent as typed.
        return txtRecomendacion.getText().toString();
    }
}
