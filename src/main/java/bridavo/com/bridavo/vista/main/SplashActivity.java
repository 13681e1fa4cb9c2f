/*
 * Plays a short logo pulse, then sends the user to the intro slider, the login screen or the main
 * screen. init() loads the intro flag, the current Firebase user and an email credential built
 * from stored preferences; the chained scale animations call checkUserLogin only after the last
 * step ends. That method checks the intro flag first, then, for a signed-in user, reauthenticates
 * with the stored credential before choosing the destination. Every branch starts the next
 * activity and finishes this one, so back does not return to the splash.
 */
package bridavo.com.bridavo.vista.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.Act;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;
import bridavo.com.bridavo.vista.introslider.IntroSliderActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

public class SplashActivity extends AppCompatActivity
{
    private ImageView imageView;
    private SharedPreferences prefIntro, prefDatosUsuario;
    private Act act;
    private FirebaseUser firebaseUser;
    /**
     * Built once in init from the stored email and password and reused by checkUserLogin.
     */
    AuthCredential credential;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        init();
        animarLogo();
    }

    private void init()
    {
        prefIntro = getSharedPreferences("introSlider_prefs", MODE_PRIVATE);
        prefDatosUsuario = getSharedPreferences("datosUsuarios_prefs", MODE_PRIVATE);

        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // Missing keys fall back to placeholder strings, so a credential is built even when
        // nothing is stored.
        String correo = prefDatosUsuario.getString("correo_id", "NO_CORREO");
        String contraseña = prefDatosUsuario.getString("contrasenia_id", "NO_CONTRASENIA");

        credential = EmailAuthProvider.getCredential(correo, contraseña);

        prefIntro = getSharedPreferences("introSlider_prefs", MODE_PRIVATE);
        act = new Act(this);
        imageView = (ImageView) findViewById(R.id.imgLogoSplash);
    }

    private void animarLogo()
    {
        // Three 200 ms steps (1.2x, 0.8x, back to 1.0x), each started from the previous step's end
        // action, so checkUserLogin runs about 600 ms after onCreate.
        imageView.animate().scaleX(1.2f).scaleY(1.2f).setDuration(200)
                .withEndAction(new Runnable()
                {
                    @Override
                    public void run() {
                        imageView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200)
                                .withEndAction(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        imageView.animate().scaleX(1.0f).scaleY(1.0f).setDuration(200)
                                                .withEndAction(new Runnable()
                                                {
                                                    @Override
                                                    public void run() {
                                                        checkUserLogin();
                                                    }
                                                });
                                    }
                                });
                    }
                });
    }



    private void checkUserLogin()
    {
        // A false or missing intro flag sends the user to the intro slider, tagged with KEY_INTRO
        // = SPLASH.
        if(prefIntro.getBoolean("introSlider_id", false))
        {
            if(firebaseUser != null)
            {
                // Reauthentication is asynchronous; the choice waits for its result, success
                // opening MainV2Activity and any failure opening LoginActivity.
                firebaseUser.reauthenticate(credential).addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(@NonNull Task<Void> task)
                    {
                        if(task.isSuccessful())
                        {
                            startActivity(new Intent(SplashActivity.this, MainV2Activity.class));
                            // finish() removes the splash from the back stack.
                            finish();
                        }
                        else
                        {
                            startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                            finish();
                        }
                    }
                });

            }
            else {
                // No cached user: go straight to login.
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
                finish();
            }
        }
        else {
            startActivity(new Intent(SplashActivity.this, IntroSliderActivity.class)
                    .putExtra("KEY_INTRO", "SPLASH"));
            finish();
        }
    }

}
