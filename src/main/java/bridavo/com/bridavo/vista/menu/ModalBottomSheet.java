/*
 * Shows the app's options menu as a bottom sheet in which each entry logs a Firebase Analytics
 * event and then opens a screen, a web page, the store page or a share chooser. setupDialog
 * inflates the layout, calls init to fill the shared Firebase and preference fields, wires one
 * click listener per button and only then installs the view in the dialog. Every listener reads
 * those fields, so init has to run before any click can arrive. Signing out follows a fixed order:
 * clear the notification token, overwrite the stored user data, sign out, then restart at the
 * login screen.
 */
package bridavo.com.bridavo.vista.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.View;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.PrefDatosUsuarios;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;
import bridavo.com.bridavo.vista.introslider.IntroSliderActivity;
import bridavo.com.bridavo.vista.menu.opciones.AjustesActivity;
import bridavo.com.bridavo.vista.menu.opciones.AyudaActivity;
import bridavo.com.bridavo.vista.menu.opciones.RecomendMejorasActivity;
import bridavo.com.bridavo.vista.menu.opciones.UsuariosBloqueadosActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class ModalBottomSheet extends BottomSheetDialogFragment {


    /**
     * These four fields are filled by init and stay null until setupDialog has run.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private SharedPreferences prefDatosUsuario;
    private FirebaseAuth auth;
    private DatabaseReference rootRef;

    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated with no parent, so the view only joins the dialog when setContentView is called
        // after all listeners are wired.
        View contentView = View.inflate(getContext(), R.layout.opciones_layout, null);
        // Must come before the listener wiring, because every listener uses the fields it fills.
        // It also calls getActivity(), so the fragment has to be attached at this point.
        init();

        // Se renderiza todo el listado de opciones del menú
        contentView.findViewById(R.id.btnBloquearUsuario).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuUsuarioBloqueados", null);
                dialog.dismiss();
                lanzarActivity(UsuariosBloqueadosActivity.class);
            }
        });

        contentView.findViewById(R.id.btnCompartirApp).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuCompartirApp", null);
                dialog.dismiss();
                compartirApp();
            }
        });

        contentView.findViewById(R.id.btnVolverVerIntro).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuVolverVerIntro", null);
                dialog.dismiss();
                // Unlike the other entries, this one starts the intro directly so it can pass a
                // KEY_INTRO extra set to MENU, which the target activity can read.
                startActivity(new Intent(getContext(), IntroSliderActivity.class)
                        .putExtra("KEY_INTRO", "MENU"));
            }
        });

        contentView.findViewById(R.id.btnAyuda).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuAyuda", null);
                dialog.dismiss();
                lanzarActivity(AyudaActivity.class);
            }
        });

        contentView.findViewById(R.id.btnPoliticaDePrivacidad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuPoliticaPrivacidad", null);
                // This entry does not dismiss the sheet, so it stays open behind the browser.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://menu-app.example/politica-de-privacidad-2/"));
                startActivity(browserIntent);
            }
        });

        contentView.findViewById(R.id.btnAyudaMejorar).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuAyudaAMejorar", null);
                dialog.dismiss();
                lanzarActivity(RecomendMejorasActivity.class);
            }
        });

        contentView.findViewById(R.id.btnValorarApp).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuValorarApp", null);
                // Here the store intent is started before dismiss, the reverse of the order the
                // other entries use.
                valorarApp();
                dialog.dismiss();
            }
        });

        contentView.findViewById(R.id.btnAjustes).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuAjustes", null);
                dialog.dismiss();
                lanzarActivity(AjustesActivity.class);
            }
        });

        contentView.findViewById(R.id.btnCerrarSesion).setOnClickListener(new View.OnClickListener() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("MenuCerrarSesion", null);
                dialog.dismiss();
                // Must run before auth.signOut below, because it reads the current user's uid, and
                // there is no current user once signed out.
                actualizarTokenNotification();
                // Replaces the stored user data with the fixed NO_CORREO and NO_CONTRASENIA
                // values.
                PrefDatosUsuarios.guardarDatosUsuario(prefDatosUsuario,"NO_CORREO","NO_CONTRASENIA");
                auth.signOut();
                // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so Back
                // from the login screen cannot return to signed-in screens.
                startActivity(new Intent(getContext(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK));
            }
        });


        dialog.setContentView(contentView);
    }

    /**
     * Runs once per setupDialog call. The minimum session duration is taken from MainV2Activity,
     * and preferences are read from the private datosUsuarios_prefs file.
     */
    private void init(){
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);
        prefDatosUsuario = getActivity().getSharedPreferences("datosUsuarios_prefs",Context.MODE_PRIVATE);
        auth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
    }

    // Metodo que actualiza el token de notificaciones del usuario

    private void actualizarTokenNotification(){
        // Sets the token_notification child under Usuarios/<uid> to a fixed string. If nobody is
        // signed in, getCurrentUser() returns null and the resulting NullPointerException is
        // caught, so the write is skipped.
        try {
            rootRef.child("Usuarios")
                    .child(auth.getCurrentUser().getUid())
                    .child("token_notification")
                    .setValue("X");
        }catch (NullPointerException e){
            e.getMessage();
            e.getStackTrace();
        }
    }

    /**
     * Starts the given activity with no extras, using the fragment's context.
     */
    private void lanzarActivity(Class clase) {
        startActivity(new Intent(getContext(), clase));
    }

    // Metodo abre en google play store para calificar la app
    public void valorarApp() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    // Metodo que comparte el link de descarga de la app
    private void compartirApp() {
        try {
            // A plain-text ACTION_SEND lets any sharing app receive the message. The app name is
            // both the subject and the start of the text, and it is followed directly by the Play
            // Store details URL built from the package name.
            Intent i = new Intent(android.content.Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_name) +
                    "https://play.google.com/store/apps/details?id=" + getContext().getPackageName());
            startActivity(i);
        } catch (NullPointerException e) {
            e.getStackTrace();
        }
    }
}
