/*
 * Drives the sign-in screen: init looks up the views and services, two text watchers keep the
 * login button enabled only while the email has a valid format and the password is long enough,
 * and a click on it shows a blocking progress dialog and calls iniciarSesion. That method signs in
 * through FirebaseAuth with the typed email and password. On success it stores both through
 * PrefDatosUsuarios, passes MainV2Activity to act.lanzaAct and finishes; on failure it shows a
 * toast. The watchers share the esValidoElCorreo flag, so the password check depends on the last
 * email check, while onResume and onPause start and stop the two background animations set up in
 * init.
 */
package bridavo.com.bridavo.vista.cuenta;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.Act;
import bridavo.com.bridavo.util.PrefDatosUsuarios;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

public class LoginActivity extends AppCompatActivity {

    //Objetos de interfaz de usuario
    private TextInputEditText txtCorreo, txtContrasenia;
    private Button btnEntrar, btnRegistro;
    private TextView txtRecuperarPass;
    private LinearLayout layoutLogin;

    //Otros objetos
    private FirebaseAuth auth;
    private SharedPreferences prefSesion;
    private SharedPreferences prefDatosUsuario;
    private Act act;
    /**
     * Created in initProgressDialog and shown by the login button; iniciarSesion dismisses it in
     * both outcomes.
     */
    private ProgressDialog progressDialog;

    //Objetos para las animaciones
    private AnimationDrawable animationBG;
    private AnimationDrawable animationBtnRegistrar;

    //Valor para indicar si el email introducido es correcto
    private boolean esValidoElCorreo = false;

    //Firebase Analytics
    private FirebaseAnalytics firebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_v2);

        // Must run before anything below, because it assigns firebaseAnalytics, the views and act,
        // which the next lines use without null checks.
        init();//Inicializacion del layout

        initProgressDialog();

        // Logged on every creation of the activity, including re-creation after a configuration
        // change.
        firebaseAnalytics.logEvent("LOGIN", null);

        //Comprobar que los campos estén rellenados
        txtCorreo.addTextChangedListener(txtWatcherCorreo);//Correo
        txtContrasenia.addTextChangedListener(txtWatcherContrasenia); //Contraseña


        //En caso de haber olvidado la contraseña
        txtRecuperarPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BtnRecuperarContrasenia", null);
                act.lanzaAct(RecuperarContraseniaActivity.class);
            }
        });


        btnEntrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BtnIniciarSesion", null);
                // The dialog cannot be cancelled, so it covers the screen until one of the two
                // branches in iniciarSesion dismisses it.
                progressDialog.show();
                iniciarSesion();
            }
        });

        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BtnRegistro", null);
                act.lanzaAct(RegistroV2Activity.class);
            }
        });
    }


    /*Método encargado de iniciar sesión en la aplicación en caso de que los datos introducidos sean correctos*/
    private void iniciarSesion() {
        // The sign-in is asynchronous and the listener runs on completion; the email is sent
        // trimmed, while the password goes exactly as typed.
        auth.signInWithEmailAndPassword(getCorreo(), getContrasenia())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            progressDialog.dismiss();

                            //Guardamos las preferencias
                            PrefDatosUsuarios.guardarDatosUsuario(prefDatosUsuario, getCorreo(), getContrasenia());

                            act.lanzaAct(MainV2Activity.class);
                            // Finishing after launching the main screen removes this activity from
                            // the back stack, so Back does not return to the login form.
                            finish();
                        } else {
                            // Every unsuccessful task ends here with one generic message, and the
                            // typed fields are left as they are so the user can retry.
                            progressDialog.dismiss();
                            Toast.makeText(LoginActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_LONG).show();
                        }
                    }
                });

    }



    /*Metodo para iniciar el ProgressDialog*/
    private void initProgressDialog() {
        progressDialog= new ProgressDialog(this);
        progressDialog.setTitle("Iniciando sesión");
        progressDialog.setMessage("Por favor, espera...");
        // Back presses and outside touches cannot close the dialog, so only dismiss in
        // iniciarSesion removes it.
        progressDialog.setCancelable(false);
    }



    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the animations stopped in onPause; the running check avoids calling start on an
        // animation already in motion.
        if (animationBtnRegistrar != null){
            if (!animationBtnRegistrar.isRunning())
                animationBtnRegistrar.start();
        }

        if (animationBG != null){
            if (!animationBG.isRunning())
                animationBG.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both animations while the screen is not in the foreground; onResume starts them
        // again.
        if (animationBtnRegistrar != null){
            if (animationBtnRegistrar.isRunning())
                animationBtnRegistrar.stop();
        }

        if (animationBG != null){
            if (animationBG.isRunning())
                animationBG.stop();
        }
    }


    /*TextWatcher encargado de formatear o realizar acciones con los valores introducidos en las EditText*/
    private TextWatcher txtWatcherCorreo = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            //Comprobamos primero si el correo introducido es valido
            String correo = txtCorreo.getText().toString().trim(); //Tomamos su valor actualizado

            if (correo.length() > 7){
                //Comprobamos si es un formado de correo electronico valido
                if (esCorreoValido(correo)){
                    esValidoElCorreo = true;
                    txtCorreo.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_ok), null);
                    // Rechecks the password here as well, so the button turns on whichever field
                    // is completed last; the password needs more than 5 trimmed characters.
                    btnEntrar.setEnabled(txtContrasenia.getText().toString().trim().length() > 5);
                }else {
                    esValidoElCorreo = false;
                    btnEntrar.setEnabled(false);
                    txtCorreo.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_cancel), null);
                }
            }else {
                //Si la longitud es menor a 8
                esValidoElCorreo = false;
                //Vaciamos los icons
                txtCorreo.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                btnEntrar.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };



    /*TextWatcher para la contraseña*/
    private TextWatcher txtWatcherContrasenia = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            //Comprobamos la contraseña si el correo ha sido correcto
            String contrasenia = txtContrasenia.getText().toString().trim();
            // Relies on esValidoElCorreo from the email watcher instead of checking the email
            // again. For example, a 6-character password with a valid email enables the button and
            // shows the ok icon, but the same password with an invalid email clears the icon and
            // keeps the button off.
            if (contrasenia.length() > 5 && esValidoElCorreo){
                btnEntrar.setEnabled(true);
                txtContrasenia.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_ok), null);
            }else {
                btnEntrar.setEnabled(false);
                txtContrasenia.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };



    /*Método general para incializar los objetos de la interfaz de usuario*/
    private void init() {
        //Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        //Tiempo mínimo de actividad antes de iniciar una sesión
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);

        // Passed to PrefDatosUsuarios after a successful sign-in.
        prefDatosUsuario = getSharedPreferences("datosUsuarios_prefs", MODE_PRIVATE);
        auth = FirebaseAuth.getInstance();
        prefSesion = getSharedPreferences("bridavo_sesion_prefs", MODE_PRIVATE);
        act = new Act(this);

        //Botones
        btnEntrar = findViewById(R.id.btn_login_entrar);
        btnRegistro = findViewById(R.id.btn_login_registro);
        // The cast requires the button's background in the layout to be an AnimationDrawable; any
        // other drawable throws ClassCastException here.
        animationBtnRegistrar = (AnimationDrawable) btnRegistro.getBackground();
        // Each frame cross-fades in and out over 2100 ms.
        animationBtnRegistrar.setEnterFadeDuration(2100);
        animationBtnRegistrar.setExitFadeDuration(2100);

        //Fondo con animación
        layoutLogin = findViewById(R.id.layoutLogin);
        // Same requirement as the button: the layout root's background must be an
        // AnimationDrawable.
        animationBG = (AnimationDrawable) layoutLogin.getBackground();
        // The background uses slower 3500 ms fades between frames.
        animationBG.setEnterFadeDuration(3500);
        animationBG.setExitFadeDuration(3500);

        txtCorreo = findViewById(R.id.txt_login_correo);
        txtContrasenia = findViewById(R.id.txt_login_contrasenia);
        txtRecuperarPass = findViewById(R.id.btn_login_cont_olvidada);
    }


    /*Método encargado de comprobar que el formato de la dirección email es correcto, sin tener en cuenta si existe dicha cuenta o no*/
    public boolean esCorreoValido(String cadena) {
        boolean resultado;
        // Matches the whole string against the platform's Patterns.EMAIL_ADDRESS regex; the
        // watcher passes it already trimmed.
        if (Patterns.EMAIL_ADDRESS.matcher(cadena).matches()) {
            resultado = true;
        } else {
            resultado = false;
        }
        return resultado;
    }

    /*Getters*/
    public String getCorreo() {
        return txtCorreo.getText().toString().trim();
    }

    public String getContrasenia() {
        // Unlike getCorreo, the password is not trimmed, so surrounding spaces reach FirebaseAuth
        // and the saved preferences even though the enabling checks count the trimmed length.
        return txtContrasenia.getText().toString();
    }


}
