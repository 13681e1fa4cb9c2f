/*
 * Runs a one-to-one chat between the signed-in user and another user whose id, name and image URL
 * arrive as intent extras. Each message is written twice, under Messages/{sender}/{receiver} and
 * Messages/{receiver}/{sender}. A child listener attached in onStart and removed in onStop feeds
 * the current user's copy into MensajeAdapter. Sending chains three asynchronous steps: mark both
 * users as saved contacts, write both message copies, then push a notification record. Two value
 * listeners added in onCreate and removed in onDestroy hide the input when the other user has
 * blocked this one or their profile is gone. The toolbar menu empties, blocks or reports.
 */
package bridavo.com.bridavo.vista.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.adapter.MensajeAdapter;
import bridavo.com.bridavo.model.MensajeChatUnico;
import bridavo.com.bridavo.util.LocationDistance;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the Firebase references built in init, along with the listener handles that the lifecycle
 * methods need in order to detach the same listeners from the same paths later.
 */
public class ChatActivity extends AppCompatActivity {

    private FirebaseAuth auth;
    /**
     * Read once in init from FirebaseAuth; init dereferences getCurrentUser directly, so this
     * screen expects a signed-in user.
     */
    private String currentUserID;

    private FirebaseAnalytics firebaseAnalytics;

    private Toolbar toolbar;
    private TextView txtNombre, txtLastSeen;
    private TextView txtUsuBorrado;
    private CircleImageView userImage;
    private TextInputEditText txtEntrada;
    private ImageButton btnSend, btnGoBack;
    private LinearLayout layoutBtnTxtEntrada;

    private MensajeAdapter mensajeAdapter;
    private RecyclerView recyclerViewMensajes;
    private LinearLayoutManager layoutManager;
    /**
     * The same list instance is handed to MensajeAdapter in init, and vaciarChat clears this field
     * directly before calling notifyDataSetChanged on the adapter.
     */
    private final List<MensajeChatUnico> listMensajes = new ArrayList<>();

    /**
     * Set to true only by comprobarUsuarioPaises and never reset; while true, tapping the avatar
     * does nothing.
     */
    private boolean isCuentaBorrada = false;
    /**
     * Stored so onStop can remove exactly the listener that onStart attached; onStart replaces it
     * each time.
     */
    private ChildEventListener mensajesListener;
    /**
     * Both are attached in onCreate and removed in onDestroy, so they outlive onStop and keep
     * updating the UI while the activity exists.
     */
    private ValueEventListener cuentaListener, bloqueoListener;

    /**
     * rootChat is the database root and is used for Messages and UsuariosReportados; the other
     * four point at the Contacts, Notifications, Usuarios and Paises children.
     */
    private DatabaseReference rootChat, rootNotifications, rootContacts, rootRef, rootPaises;

    private String userReceiverName;
    private String userReceiverID;
    /**
     * "NO_IMG" is used as a marker for a user without a picture; onCreate and the adapter both
     * receive this value.
     */
    private String userReceiverIMG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        //GET USER INFORMATION FROM INTENT
        userReceiverID = getIntent().getStringExtra("FRINED_USER_ID");
        // The extras must be read before init, because init passes userReceiverIMG and
        // userReceiverName into the MensajeAdapter constructor.
        userReceiverName = getIntent().getStringExtra("FRINED_USER_NOMBRE");
        userReceiverIMG = getIntent().getStringExtra("FRINED_USER_IMG");

        init();

        // Runs before onStart attaches the message listener, so the list is still empty here; the
        // data observer registered below handles scrolling as messages arrive.
        recyclerViewMensajes.smoothScrollToPosition(mensajeAdapter.getItemCount());
        // init leaves the send button disabled, and from here on only this watcher changes its
        // enabled state.
        txtEntrada.addTextChangedListener(txtWatcherMensaje);
        FirebaseMessaging.getInstance().subscribeToTopic("sendNotification");

        //PRESET CHAT BAR WITH USER INFORMATION
        txtNombre.setText(userReceiverName);

        // The marker loads the placeholder directly; any other value is treated as a URL, with the
        // same placeholder used as the error fallback if loading fails.
        if (userReceiverIMG.equals("NO_IMG")) {
            Glide.with(getBaseContext()).load(R.drawable.no_img_perfil).into(userImage);
        } else {
            Glide.with(getBaseContext()).load(userReceiverIMG).apply(new RequestOptions().error(R.drawable.no_img_perfil)).into(userImage);
        }

        // COMPROBAR SI ESTE USR ME HA BLOQUEADO
        esUsuarioBloqueado();
        // VERIFICAR SI EL USUARIO CON EL QUE ESTOY CHAT, AUN TIENE CUENTA
        usuarioEliminoSuCuenta();

        // Sending starts the chain addContactToChat, then sendMenssage, then sendNotification; the
        // text is read only after both contact writes have succeeded.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firebaseAnalytics.logEvent("ChatMensajeEnviado", null);
                addContactToChat();
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the profile takes two chained reads, current user then receiver, to
                // compute distance and age before ProfileToVisitActivity starts.
                if (!isCuentaBorrada) {
                    //ABRIR EL PERFIL DEL USR A VISITAR
                    getLatLongCurrentUser();
                }
            }
        });

        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Scrolls to the last item on every insertion, including the replay of existing messages
        // in onStart; for example, after the fifth message arrives the count is 5 and the list
        // scrolls to position 4.
        mensajeAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                recyclerViewMensajes.scrollToPosition(mensajeAdapter.getItemCount() - 1);
            }
        });
    }

    private void usuarioEliminoSuCuenta() {
        Log.e("ID: ", userReceiverID);
        // This listener stays attached until onDestroy, so any later change to the receiver's node
        // repeats the check. Missing pais, ciudad or genero values are caught and ignored.
        cuentaListener = rootRef.child(userReceiverID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        String pais = snapshot.child("pais").getValue().toString();
                        String ciudad = snapshot.child("ciudad").getValue().toString();
                        String genero = snapshot.child("genero").getValue().toString();

                        Log.e("USU ELIMINADO ", pais + " / " + ciudad + " / " + genero);

                        // The three values form the path
                        // Paises/{pais}/{ciudad}/{genero}/{receiverId} that comprobarUsuarioPaises
                        // checks for the receiver's presence.
                        comprobarUsuarioPaises(pais, ciudad, genero);
                    } catch (NullPointerException exe) {
                        exe.getMessage();
                    }
                } else {
                    // A missing Usuarios node only shows this toast; it does not set
                    // isCuentaBorrada or hide the input.
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Makes a single read. The input is replaced by the notice only when the node is absent, and
     * presence changes nothing, so once hidden the input is not restored by this method.
     */
    private void comprobarUsuarioPaises(String pais, String ciudad, String genero) {
        rootPaises.child(pais).child(ciudad).child(genero).child(userReceiverID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (!snapshot.exists()) {
                    txtUsuBorrado.setText(userReceiverName + " ha eliminado su perfil");
                    txtUsuBorrado.setVisibility(View.VISIBLE);
                    layoutBtnTxtEntrada.setVisibility(View.GONE);
                    isCuentaBorrada = true;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Passes on the same extra keys this activity received, plus the formatted distance and the
     * age converted to a string.
     */
    private void verPerfilUsuario(String distancia, int edad) {
        Intent intent = new Intent(getBaseContext(), ProfileToVisitActivity.class);
        intent.putExtra("FRINED_USER_ID", userReceiverID);
        intent.putExtra("FRINED_USER_IMG", userReceiverIMG);
        intent.putExtra("FRINED_USER_DISTANCIA", distancia);
        intent.putExtra("FRINED_USER_NOMBRE", userReceiverName);
        intent.putExtra("FRINED_USER_EDAD", String.valueOf(edad));
        startActivity(intent);
    }

    /**
     * First of two chained single reads. A missing latitud or longitud throws the caught
     * NullPointerException, and then nothing opens and nothing is shown.
     */
    private void getLatLongCurrentUser() {
        //TRAERME LAT LONG USR ACTUAL
        rootRef.child(currentUserID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        String latitud = snapshot.child("latitud").getValue().toString();
                        String longitud = snapshot.child("longitud").getValue().toString();

                        getDatosUserAVisitar(latitud, longitud);
                    } catch (NullPointerException exe) {
                        exe.getMessage();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Second read in the chain. The receiver's birth date and coordinates, together with the
     * current user's coordinates passed in, produce the age and distance for verPerfilUsuario.
     */
    private void getDatosUserAVisitar(String latCurrentUser, String longCurrentUser) {
        rootRef.child(userReceiverID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    try {
                        String FechaNacimiento = snapshot.child("fecha_nacimiento").getValue().toString();
                        String latUserVisitado = snapshot.child("latitud").getValue().toString();
                        String longUserVisitado = snapshot.child("longitud").getValue().toString();

                        //CALCULAR EDAD USUARIO VISITADO
                        String[] trozosFecha = FechaNacimiento.split("-");
                        // The stored birth date is split on '-' as day, month, year; for example
                        // "07-03-1995" gives dia 7, mes 3, anio 1995.
                        int dia = Integer.parseInt(trozosFecha[0]);
                        int mes = Integer.parseInt(trozosFecha[1]);
                        int anio = Integer.parseInt(trozosFecha[2]);
                        int age = getEdadUsuario(anio, mes, dia);
                        //CALCULAR DISTANCIA ENTRE USUARIOS
                        float[] distance = new float[1];
                        // distanceBetween writes the distance in meters into distance[0]; the
                        // coordinates are stored as strings and parsed here with Double.valueOf.
                        Location.distanceBetween(Double.valueOf(latCurrentUser),
                                Double.valueOf(longCurrentUser),
                                Double.valueOf(latUserVisitado),
                                Double.valueOf(longUserVisitado), distance);

                        Log.e("XXX KM DIST: ", LocationDistance.formatDist(distance[0]));

                        String distanciaFormateada = LocationDistance.formatDist(distance[0]);

                        verPerfilUsuario(distanciaFormateada, age);

                    } catch (NullPointerException exe) {
                        exe.getMessage();
                    }
                } else {
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Takes the calendar year as a plain number and the month as 1 to 12, and returns completed
     * years as of the device clock.
     */
    private int getEdadUsuario(int ano, int mes, int dia) {
        // Obtener fecha del sistema actual
        final Calendar calFechaActual = Calendar.getInstance();
        final Calendar calFechaNacimiento = Calendar.getInstance();

        // Restar fechas y obtener edad
        calFechaNacimiento.set(ano, mes - 1, dia);
        // Example: if the years differ by 34, today is day 60 of the year, and the birthday falls
        // on day 171, the check below lowers the result to 33.
        int age = calFechaActual.get(Calendar.YEAR) - calFechaNacimiento.get(Calendar.YEAR);
        // The days of the year are compared within this same year, so leap years do not shift them.
        calFechaNacimiento.set(Calendar.YEAR, calFechaActual.get(Calendar.YEAR));
        // Controlar que si estamos en el mismo año, pero no ha pasado el día, restarle 1
        if (calFechaActual.get(Calendar.DAY_OF_YEAR) < calFechaNacimiento.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }

        return age;
    }

    /**
     * Enables the send button and fades it fully in when the trimmed text is non-empty; text that
     * is only whitespace keeps it disabled at half opacity.
     */
    private TextWatcher txtWatcherMensaje = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (txtEntrada.getText().toString().trim().length() > 0) {
                btnSend.setEnabled(true);
                btnSend.animate().alpha(1.0f).setDuration(150);
            } else {
                btnSend.setEnabled(false);
                btnSend.animate().alpha(0.5f).setDuration(150);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Builds the Firebase references, toolbar and views. It must run after the intent extras are
     * read and before onCreate touches any view or the adapter.
     */
    private void init() {

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION); //5 segundos

        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();

        rootChat = FirebaseDatabase.getInstance().getReference();
        rootContacts = FirebaseDatabase.getInstance().getReference().child("Contacts");
        rootNotifications = FirebaseDatabase.getInstance().getReference().child("Notifications");
        rootRef = FirebaseDatabase.getInstance().getReference().child("Usuarios");
        rootPaises = FirebaseDatabase.getInstance().getReference().child("Paises");

        toolbar = findViewById(R.id.chat_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Enables a custom toolbar view; the layout inflated below is given no parent and is
        // attached by setCustomView.
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View action_bar_view = layoutInflater.inflate(R.layout.custom_chat_bar, null);

        actionBar.setCustomView(action_bar_view);

        // These lookups run after setCustomView, so any of these ids that live in the inflated bar
        // are already attached and reachable through findViewById.
        btnGoBack = findViewById(R.id.imgBackButtonChat);
        userImage = findViewById(R.id.imgPerfilChatBar);
        txtNombre = findViewById(R.id.txtNombreChatBar);
        txtLastSeen = findViewById(R.id.txtLastSeenChatBar);
        txtUsuBorrado = findViewById(R.id.txtUsuarioBorradoCuenta);
        layoutBtnTxtEntrada = findViewById(R.id.layoutChatTxtSalida);

        txtEntrada = findViewById(R.id.txtEntradaMensajeChat);
        btnSend = findViewById(R.id.imgBtnEnviarMensajeChat);
        // Starts disabled because the input is empty; txtWatcherMensaje enables the button once
        // non-blank text is typed.
        btnSend.setEnabled(false);

        layoutManager = new LinearLayoutManager(this);
        mensajeAdapter = new MensajeAdapter(listMensajes, getBaseContext(), userReceiverIMG, userReceiverName);
        recyclerViewMensajes = findViewById(R.id.recyclerViewChatMensajes);
        recyclerViewMensajes.setLayoutManager(layoutManager);
        recyclerViewMensajes.setAdapter(mensajeAdapter);

    }

    /**
     * Writes "ON" under Contacts/Saved in both directions, one after the other. The message is
     * sent only if both writes succeed; if either fails, nothing is sent and nothing is shown.
     */
    private void addContactToChat() {
        rootContacts.child("Saved").child(currentUserID).child(userReceiverID).setValue("ON").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    rootContacts.child("Saved").child(userReceiverID).child(currentUserID).setValue("ON").addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                sendMenssage();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Writes Locked/{me}/{them}, then removes both Saved entries, then finishes, with each step
     * starting only after the previous one succeeds. The other user's esUsuarioBloqueado checks
     * this node's existence, so the "OFF" value itself does not matter there.
     */
    private void bloquearUsuario() {
        rootContacts.child("Locked").child(currentUserID).child(userReceiverID).setValue("OFF").addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    rootContacts.child("Saved").child(currentUserID).child(userReceiverID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                rootContacts.child("Saved").child(userReceiverID).child(currentUserID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        if (task.isSuccessful()) {
                                            Toast.makeText(ChatActivity.this, "Usuario bloqueado", Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });
    }

    private void esUsuarioBloqueado() {
        // The path is reversed from the one bloquearUsuario writes. It checks whether the other
        // user has blocked this one. Only the node's existence counts, not its stored value, and
        // the listener stays attached until onDestroy, so the input hides or reappears live.
        bloqueoListener = rootContacts.child("Locked").child(userReceiverID).child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    btnSend.setVisibility(View.GONE);
                    txtEntrada.setVisibility(View.GONE);
                } else {
                    btnSend.setVisibility(View.VISIBLE);
                    txtEntrada.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * An empty string is skipped, but only the untrimmed length is checked here; the send button's
     * enabled state is what keeps blank input out.
     */
    private void sendMenssage() {
        String menssageText = txtEntrada.getText().toString();

        if (!menssageText.isEmpty()) {
            String currentUserRef = "Messages/" + currentUserID + "/" + userReceiverID;
            String userReceiverRef = "Messages/" + userReceiverID + "/" + currentUserID;

            // The push key is generated on the sender's path and reused for both copies, so the
            // message has the same id in both conversations, for example Messages/A/B/k and
            // Messages/B/A/k.
            DatabaseReference userMenssageKey = rootChat.child("Messages").child(currentUserID).child(userReceiverID).push();
            String menssagePushID = userMenssageKey.getKey();

            Map menssageTextBody = new HashMap();
            menssageTextBody.put("message", menssageText);
            menssageTextBody.put("type", "text");
            // Stored as "dd/MM/yyyy - HH:mm" in the device's time zone, built from two separate
            // clock reads.
            menssageTextBody.put("fechaHora", getCurrentDate() + " - " + getHora());
            menssageTextBody.put("from", currentUserID);

            Map menssageBodyDetails = new HashMap();
            menssageBodyDetails.put(currentUserRef + "/" + menssagePushID, menssageTextBody);
            menssageBodyDetails.put(userReceiverRef + "/" + menssagePushID, menssageTextBody);

            // One multi-path updateChildren writes both copies together, so the two conversations
            // receive the message in a single update.
            rootChat.updateChildren(menssageBodyDetails).addOnCompleteListener(new OnCompleteListener() {
                @Override
                public void onComplete(@NonNull Task task) {
                    if (task.isSuccessful()) {
                        sendNotification();
                    } else {
                        Toast.makeText(ChatActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo." + task.getException(), Toast.LENGTH_SHORT).show();
                    }
                    // The input is cleared after either outcome, so a failed message's text is not
                    // kept for a retry.
                    txtEntrada.setText("");
                }
            });

            // Runs right after the write is started, before the listener delivers the new message.
            recyclerViewMensajes.smoothScrollToPosition(mensajeAdapter.getItemCount());
        }
    }

    /**
     * Pushes a record with from and type under Notifications/{receiverId}; the completion result
     * is read but not acted on.
     */
    private void sendNotification() {
        HashMap<String, String> bodyNotification = new HashMap<>();
        bodyNotification.put("from", currentUserID);
        bodyNotification.put("type", "message");
        rootNotifications.child(userReceiverID).push().setValue(bodyNotification).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                task.isSuccessful();
            }
        });
    }

    @SuppressLint("SimpleDateFormat")
    public String getCurrentDate() {
        // Uses the device's default time zone; the same string is also stored as the value of a
        // report in reportarUsuario.
        String formatoDeseado = "dd/MM/yyyy";

        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat formateador = new SimpleDateFormat(formatoDeseado);
        Date fecha = calendario.getTime();

        return formateador.format(fecha);
    }

    @SuppressLint("SimpleDateFormat")
    public String getHora() {
        // 24-hour hours and minutes; combined with getCurrentDate into the message's fechaHora.
        String formatoDeseado = "HH:mm";

        Calendar calendario = Calendar.getInstance();
        SimpleDateFormat formateador = new SimpleDateFormat(formatoDeseado);
        Date fecha = calendario.getTime();

        return formateador.format(fecha);
    }

    /**
     * Removes the listener added in onStart and empties the adapter, because the next onStart adds
     * a new listener that first replays every existing message of the conversation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        rootChat.child("Messages").child(currentUserID).child(userReceiverID).removeEventListener(mensajesListener);
        mensajeAdapter.limpiarMensajes();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Firebase first delivers every existing child to onChildAdded, then each new message as
        // it arrives; this is why onStop clears the adapter before the next attach.
        mensajesListener = rootChat.child("Messages").child(currentUserID).child(userReceiverID).addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                // Each child is deserialized into MensajeChatUnico, so the field names written in
                // sendMenssage must match that class.
                MensajeChatUnico mensajeChatUnico = snapshot.getValue(MensajeChatUnico.class);
                mensajeAdapter.addMensaje(mensajeChatUnico);

                Log.e("XXX SIZE: ", "" + mensajeAdapter.getItemCount());
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                MensajeChatUnico mensajeChatUnico = snapshot.getValue(MensajeChatUnico.class);
                mensajeAdapter.addMensaje(mensajeChatUnico);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot snapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });

    }

    /**
     * Removes the two listeners onCreate adds through usuarioEliminoSuCuenta and esUsuarioBloqueado.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootRef.child(userReceiverID).removeEventListener(cuentaListener);
        rootContacts.child("Locked").child(userReceiverID).child(currentUserID).removeEventListener(bloqueoListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each of the three items logs an analytics event before running its action; any other
        // item falls through to the default handling.
        switch (id) {
            case R.id.menu_vaciar_chat:
                firebaseAnalytics.logEvent("ChatVaciarChat", null);
                vaciarChat();
                return true;
            case R.id.menu_bloquear_usuario:
                firebaseAnalytics.logEvent("ChatBloquearUsuario", null);
                bloquearUsuario();
                return true;
            case R.id.menu_reportar_usuario:
                firebaseAnalytics.logEvent("ChatReportarUsuario", null);
                mostrarDialogoReportarUsuario();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stores the current date under UsuariosReportados/{reported}/{reporter}, so a repeated report
     * by the same user overwrites the earlier entry instead of adding another.
     */
    private void reportarUsuario() {
        rootChat.child("UsuariosReportados").child(userReceiverID).child(currentUserID).setValue(getCurrentDate()).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    Toast.makeText(ChatActivity.this, "Usuario raportado", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChatActivity.this, "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Builds a custom dialog with a transparent window background, so the layout's own shape shows
     * instead of the default frame.
     */
    private void mostrarDialogoReportarUsuario() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.custom_dialog_reporte, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final CheckBox checkBox = view.findViewById(R.id.checkBoxDialogReportarUsuario);
        Button btnOk = view.findViewById(R.id.btnDialogReportarUsuarioVale);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // When checked, the three calls start together without waiting on one another;
                // bloquearUsuario finishes the activity once its own chain completes.
                if (checkBox.isChecked()) {
                    //REPORTAMOS, BORRAMOS EL CHAT Y BLOQUEAMOS AL USUARIO
                    reportarUsuario();
                    vaciarChat();
                    bloquearUsuario();
                } else {
                    reportarUsuario();
                }
            }
        });
        Button btnCancel = view.findViewById(R.id.btnDialogReportarUsuarioCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Removes only the current user's copy, Messages/{me}/{them}; the other user's copy under
     * Messages/{them}/{me} stays untouched.
     */
    private void vaciarChat() {
        rootChat.child("Messages").child(currentUserID).child(userReceiverID).removeValue(new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(@Nullable DatabaseError error, @NonNull DatabaseReference ref) {
                // Runs in the completion callback whether or not an error occurred, so the local
                // list is emptied even when the removal failed.
                listMensajes.clear();
                mensajeAdapter.notifyDataSetChanged();
            }
        });
    }
}
