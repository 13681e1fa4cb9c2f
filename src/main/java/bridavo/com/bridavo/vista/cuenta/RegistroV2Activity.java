/*
 * Registers a new account in steps that depend on one another. onCreate asks for fine-location
 * permission and, once it is granted, turns the device position into a country and city through
 * the Geocoder and stores them in fields. Pressing the create button validates the form and
 * refuses to go on while pais or ciudad is still null. Only then is the Firebase Auth account
 * created. Its callback writes the profile to Usuarios/uid and a search copy to
 * Paises/pais/ciudad/genero/uid in one multi-path update. After that write succeeds, the email and
 * password go to preferences and MainV2Activity replaces this screen.
 */
package bridavo.com.bridavo.vista.cuenta;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.Act;
import bridavo.com.bridavo.util.PrefDatosUsuarios;
import bridavo.com.bridavo.util.ValidarCorreoContrasenia;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registro de un usuario nuevo: crea la cuenta y guarda sus datos en Usuarios/uid y en
 * Paises/pais/ciudad/genero/uid, con el país y la ciudad de la ubicación del dispositivo.
 */
public class RegistroV2Activity extends AppCompatActivity {

    //Objetos de interfaz de usuario
    private TextInputLayout layoutAlias, layoutCorreo, layoutContrasenia, layoutRepetirContrasenia, layoutFechaNacimiento;
    private TextInputEditText txtAlias, txtCorreo, txtContrasenia, txtRepetirContrasenia, txtFechaNacimiento;
    private RadioGroup rgGenero;
    private TextView txtUbicacion;
    private Button btnCrearCuenta;

    //Otros objetos
    private FirebaseAuth auth;
    /**
     * Root of the database, so a single updateChildren call can write both the Usuarios and Paises
     * paths.
     */
    private DatabaseReference rootRef;
    private SharedPreferences prefDatosUsuario;
    private ValidarCorreoContrasenia validar;
    private Act act;
    private ProgressDialog progressDialog;

    //Fecha de nacimiento "d-m-yyyy", null hasta que se elige
    private String fechaNacimiento;

    //Location - Geocoder
    private static final int LOCATION_REQUEST_CODE = 5;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * All four stay null until ponerUbicacion resolves an address. registrarUsuario relies on a
     * null pais or ciudad to block sending the form. Coordinates are kept as strings because that
     * is how they are stored.
     */
    private String pais, ciudad, latitud, longitud;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registro_v2);

        // Must run first: checkLocationPermission and the listeners below use the client and views
        // that init assigns.
        init(); //Inicializacion del layout

        initProgressDialog();

        // May open the system permission dialog. In that case the location is fetched later, from
        // onRequestPermissionsResult.
        checkLocationPermission();

        txtFechaNacimiento.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mostrarDatePicker();
            }
        });

        btnCrearCuenta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registrarUsuario();
            }
        });
    }


    /*Comprueba los campos y, si son válidos y hay ubicación, crea la cuenta*/
    private void registrarUsuario() {
        // Each validator runs before the combined check, so one press marks every invalid field at
        // once. Only the two repeat-password checks short-circuit: the second one runs only if the
        // first passes.
        boolean aliasValido = validar.aliasEsValido(txtAlias, layoutAlias);
        boolean correoValido = validar.esCorreoValido(txtCorreo, layoutCorreo);
        boolean contraseniaValida = validar.contraseniaValida(txtContrasenia, layoutContrasenia);
        //Los errores de la repetición solo se muestran en su campo
        boolean repeticionValida = validar.longitudContraseniaEsIgual(txtContrasenia, txtRepetirContrasenia, layoutRepetirContrasenia, layoutRepetirContrasenia)
                && validar.contraseniaEsIgual(txtContrasenia, txtRepetirContrasenia, layoutRepetirContrasenia, layoutRepetirContrasenia);

        // The date is null until one is picked. Its error is set or cleared on every press.
        boolean fechaValida = fechaNacimiento != null;
        layoutFechaNacimiento.setError(fechaValida ? null : getString(R.string.error_fecha_nacimiento));

        if (aliasValido && correoValido && contraseniaValida && repeticionValida && fechaValida) {
            // Location may not be resolved yet (permission denied, no address found, or a Geocoder
            // failure), so the account is not created and a generic message is shown.
            if (pais == null || ciudad == null) {
                Toast.makeText(RegistroV2Activity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_LONG).show();
            } else {
                // Shown before the asynchronous chain starts. It is dismissed when account
                // creation fails or when the database write finishes.
                progressDialog.show();
                crearCuenta();
            }
        }
    }

    private void crearCuenta() {
        auth.createUserWithEmailAndPassword(getCorreo(), getContrasenia())
                .addOnCompleteListener(new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // On success Firebase Auth signs the new user in, so getCurrentUser
                            // returns the account just created.
                            guardarDatosUsuario(auth.getCurrentUser().getUid());
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(RegistroV2Activity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /*Guarda los datos del usuario en Usuarios y en Paises en una sola escritura*/
    private void guardarDatosUsuario(String uid) {
        String alias = txtAlias.getText().toString();
        String genero = getGenero();

        // Raw maps because updateChildren takes a map of paths to values.
        Map datosUsuario = new HashMap();
        datosUsuario.put("alias", alias);
        datosUsuario.put("pais", pais);
        datosUsuario.put("ciudad", ciudad);
        datosUsuario.put("fecha_nacimiento", fechaNacimiento);
        datosUsuario.put("genero", genero);
        datosUsuario.put("imagen", "NO_IMG");
        datosUsuario.put("intereses", "NO_INTERESES");
        datosUsuario.put("latitud", latitud);
        datosUsuario.put("longitud", longitud);

        // The search copy holds only the fields PersonaBusqueda maps, so it can be read back into
        // that class.
        Map datosBusqueda = new HashMap();
        datosBusqueda.put("alias", alias);
        datosBusqueda.put("fecha_nacimiento", fechaNacimiento);
        datosBusqueda.put("imagen", "NO_IMG");
        datosBusqueda.put("latitud", latitud);
        datosBusqueda.put("longitud", longitud);

        Map datos = new HashMap();
        // Keys are paths from the root. For example, pais "España", ciudad "Madrid" and genero
        // "Mujer" give Paises/España/Madrid/Mujer/uid. A multi-path update writes both entries or
        // neither.
        datos.put("Usuarios/" + uid, datosUsuario);
        datos.put("Paises/" + pais + "/" + ciudad + "/" + genero + "/" + uid, datosBusqueda);

        rootRef.updateChildren(datos).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                progressDialog.dismiss();
                if (task.isSuccessful()) {
                    //Guardamos las preferencias
                    PrefDatosUsuarios.guardarDatosUsuario(prefDatosUsuario, getCorreo(), getContrasenia());

                    act.lanzaAct(MainV2Activity.class);
                    // Finishing removes registration from the back stack, so Back does not return
                    // to it.
                    finish();
                } else {
                    Toast.makeText(RegistroV2Activity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /*La fecha se guarda como "d-m-yyyy", con el mes de 1 a 12*/
    private void mostrarDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The picker opens on today's date shifted back 18 years.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int anio, int mes, int dia) {
                // DatePicker months run from 0, hence mes + 1. For example, 5 March 2000 arrives
                // as mes 2 and is stored as "5-3-2000", with no zero padding.
                fechaNacimiento = dia + "-" + (mes + 1) + "-" + anio;
                txtFechaNacimiento.setText(fechaNacimiento);
                layoutFechaNacimiento.setError(null);
            }
        }, calendar.get(Calendar.YEAR) - 18, calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    //Location
    private void checkLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
        } else {
            obtenerUbicacion();
        }
    }

    /*Toma la última ubicación del dispositivo o, si no la hay, la primera que llegue*/
    // Solo se llama con el permiso ACCESS_FINE_LOCATION concedido.
    @SuppressLint("MissingPermission")
    private void obtenerUbicacion() {
        // getLastLocation can succeed with null when there is no cached fix. In that case fresh
        // high-accuracy updates are requested instead.
        mFusedLocationClient.getLastLocation().addOnSuccessListener(this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    ponerUbicacion(location);
                } else {
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    mFusedLocationClient.requestLocationUpdates(locationRequest, new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            // Updates are removed on the first result, so only one fix is used.
                            mFusedLocationClient.removeLocationUpdates(this);
                            ponerUbicacion(locationResult.getLastLocation());
                        }
                    }, Looper.myLooper());
                }
            }
        });
    }

    /*Saca el país y la ciudad de la ubicación con el Geocoder*/
    private void ponerUbicacion(Location location) {
        try {
            // Country and city names come back in the device's language, and that text becomes
            // part of the Paises path.
            Geocoder geocoder = new Geocoder(RegistroV2Activity.this, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);

            // An empty result leaves every field null, so registration stays blocked.
            if (!addresses.isEmpty()) {
                pais = addresses.get(0).getCountryName();
                // getLocality can be null even when an address is found. A null ciudad also blocks
                // registration.
                ciudad = addresses.get(0).getLocality();
                latitud = String.valueOf(location.getLatitude());
                longitud = String.valueOf(location.getLongitude());
                txtUbicacion.setText(pais + "/" + ciudad);
            }
        } catch (IOException e) {
            // Failures are only logged, and the location fields keep their earlier values.
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. If it is denied, location stays unresolved and the
        // create button shows the error toast.
        if (requestCode == LOCATION_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            obtenerUbicacion();
        }
    }


    /*Metodo para iniciar el ProgressDialog*/
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Creando cuenta");
        progressDialog.setMessage("Por favor, espera...");
        // Not cancelable, so the user cannot dismiss it while the account and profile are being
        // written.
        progressDialog.setCancelable(false);
    }


    /*Método general para incializar los objetos de la interfaz de usuario*/
    private void init() {
        auth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
        // The same preferences file that SplashActivity reads.
        prefDatosUsuario = getSharedPreferences("datosUsuarios_prefs", MODE_PRIVATE);
        validar = new ValidarCorreoContrasenia(this);
        act = new Act(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        layoutAlias = findViewById(R.id.layoutRegistroAlias);
        layoutCorreo = findViewById(R.id.layoutRegistroCorreo);
        layoutContrasenia = findViewById(R.id.layoutRegistroContrasenia);
        layoutRepetirContrasenia = findViewById(R.id.layoutRegistroRepetirContrasenia);
        layoutFechaNacimiento = findViewById(R.id.layoutRegistroFechaNacimiento);

        txtAlias = findViewById(R.id.txtRegistroAlias);
        txtCorreo = findViewById(R.id.txtRegistroCorreo);
        txtContrasenia = findViewById(R.id.txtRegistroContrasenia);
        txtRepetirContrasenia = findViewById(R.id.txtRegistroRepetirContrasenia);
        txtFechaNacimiento = findViewById(R.id.txtRegistroFechaNacimiento);

        rgGenero = findViewById(R.id.rgRegistroGenero);
        txtUbicacion = findViewById(R.id.txtRegistroUbicacion);
        btnCrearCuenta = findViewById(R.id.btnRegistroCrearCuenta);
    }

    /*Getters*/
    public String getCorreo() {
        return txtCorreo.getText().toString();
    }

    public String getContrasenia() {
        return txtContrasenia.getText().toString();
    }

    public String getGenero() {
        // Any id other than rbRegistroHombre gives "Mujer", including no selection (-1).
        return rgGenero.getCheckedRadioButtonId() == R.id.rbRegistroHombre ? "Hombre" : "Mujer";
    }
}
