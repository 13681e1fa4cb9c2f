/*
 * Shows the users the signed-in user has blocked, read from Contacts/Locked/<uid>, and lets them
 * unblock each one. A FirebaseRecyclerAdapter over that node is built in onStart and stopped in
 * onStop. For each row it makes a one-time read of Usuarios/<id> to fill the avatar and alias, and
 * if that profile is missing it removes the row's Locked entry. A separate value listener,
 * attached in onCreate and removed in onDestroy, shows or hides the empty-state view. Unblocking
 * writes Saved in both directions and then deletes the Locked entry, and each step runs only after
 * the previous one succeeds.
 */
package bridavo.com.bridavo.vista.menu.opciones;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Clase encargada de gestionar la lista de usuarios bloqueados.
 */
public class UsuariosBloqueadosActivity extends AppCompatActivity {

    // Firebase
    private DatabaseReference rootLockedContacts, usersRef, rootDesbloquearContacts;
    private FirebaseAuth auth;
    private String currentUserID;

    /**
     * cardangoChats is shown in onStart and hidden only when a row's profile is bound. If the list
     * is empty, or holds only deleted accounts, nothing in this class hides it.
     */
    private View cardangoChats, whieSpaceUsuariosBloqueados;
    private RecyclerView recyclerView;
    /**
     * Each row's key is the blocked user's id, and the String model value is not used when
     * binding.
     */
    private FirebaseRecyclerAdapter<String, ChatsViewHolder> adapter;
    private ValueEventListener bloqueadosListener;

    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Inicializamos la actividad.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuarios_bloqueados);

        init();

        recyclerView.setLayoutManager(new LinearLayoutManager(getBaseContext()));

        // This listener stays attached for the life of the activity (removed in onDestroy). It shows
        // the empty-state view whenever the blocked list has no children, including after the last
        // user is unblocked or pruned.
        bloqueadosListener = rootLockedContacts.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    whieSpaceUsuariosBloqueados.setVisibility(View.GONE);
                } else{
                    whieSpaceUsuariosBloqueados.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Vinculamos a la aplicacion los componentes.
     */
    private void init(){
        //Inicializamos Analytics
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Uses the shared minimum session duration defined in MainV2Activity, so this screen's
        // analytics sessions count the same way as the rest of the app's.
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);

        //inicializamos Firebase
        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();
        // Both the adapter query and the empty-state listener watch this node, so any add or
        // remove under it updates both.
        rootLockedContacts = FirebaseDatabase.getInstance().getReference().child("Contacts").child("Locked").child(currentUserID);
        usersRef = FirebaseDatabase.getInstance().getReference().child("Usuarios");

        recyclerView = (RecyclerView) findViewById(R.id.chatsListUsuariosBloqueados);

        cardangoChats = findViewById(R.id.cargandoDatosFragmentUsuariosBloqueados);
        whieSpaceUsuariosBloqueados = findViewById(R.id.whieSpaceUsuariosBloqueados);
        // This parent reference reaches both the Saved and the Locked branches used when
        // unblocking.
        rootDesbloquearContacts = FirebaseDatabase.getInstance().getReference().child("Contacts");

    }

    /**
     * Metodo de inicializacion al cargar la actividad.
     */
    @Override
    public void onStart() {
        super.onStart();
        cardangoChats.setVisibility(View.VISIBLE);
        // Each child value is parsed as a String, but only its key is used in binding.
        FirebaseRecyclerOptions options = new FirebaseRecyclerOptions.Builder<String>()
                .setQuery(rootLockedContacts, String.class)
                .build();

        // A new adapter is created on every onStart, because the previous one stopped listening in
        // onStop.
        adapter = new FirebaseRecyclerAdapter<String, ChatsViewHolder>(options){
            @Override
            protected void onBindViewHolder(@NonNull final ChatsViewHolder holder, int position, @NonNull String model) {
                // The key of the row's snapshot is the blocked user's id, and it is used for both
                // the profile lookup and the unblock action.
                final String usersIDS = getRef(position).getKey();

                // This is a single read for each bind, not a live listener, so a profile change is
                // shown only the next time the row is bound.
                usersRef.child(usersIDS).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        Log.e("XXX DTS: ", dataSnapshot.toString());
                        if (dataSnapshot.exists()){
                            final String imagen = dataSnapshot.child("imagen").getValue().toString();
                            final String alias = dataSnapshot.child("alias").getValue().toString();

                            //ponemos imagen al receptor
                            if (imagen.equals("NO_IMG")){
                                Glide.with(UsuariosBloqueadosActivity.this.getBaseContext())
                                        .load(R.drawable.no_img_perfil)
                                        .into(holder.imgProfile);
                            }else {
                                // If the URL fails to load, the error drawable falls back to the
                                // same default picture.
                                Glide.with(UsuariosBloqueadosActivity.this.getBaseContext())
                                        .load(imagen)
                                        .apply(new RequestOptions().error(R.drawable.no_img_perfil))
                                        .into(holder.imgProfile);}

                            //ponemos alias receptor
                            holder.txtNombre.setText(alias);

                            cardangoChats.setVisibility(View.GONE);

                            // The click handler is set on each bind, capturing the id of the row
                            // bound to this holder.
                            holder.btnDesbloquarUsuario.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    desbloquarUsuario(usersIDS);
                                }
                            });
                        }else {
                            // A missing profile means the account no longer exists. Removing its
                            // Locked entry makes the adapter drop the row, and if it was the last
                            // one the empty-state listener shows the placeholder.
                            borrarMensajesUsuariosConCuentasEliminadas(usersIDS);
                        }

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });
            }

            @NonNull
            @Override
            public ChatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // The view is inflated with attachToRoot false, because the RecyclerView attaches
                // item views itself.
                View view = LayoutInflater.from(UsuariosBloqueadosActivity.this.getBaseContext()).inflate(R.layout.locked_users_display_layout, parent, false);
                return new ChatsViewHolder(view);
            }
        };
        recyclerView.setAdapter(adapter);
        // Listening starts here and is paired with stopListening in onStop, so the list syncs only
        // while the activity is visible.
        adapter.startListening();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the adapter's database listeners while the screen is hidden. The empty-state
        // listener stays attached until onDestroy.
        adapter.stopListening();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener handle saved in onCreate is needed here, because removeEventListener
        // detaches only that exact instance.
        rootLockedContacts.removeEventListener(bloqueadosListener);
    }

    /**
     * Clase para gestionar la lista de usuarios bloqueados.
     */
    public static class ChatsViewHolder extends RecyclerView.ViewHolder{
        // Estos campos son los mismos que en el fichero locked_users_display_layout.xml
        private CircleImageView imgProfile;
        private TextView txtNombre;
        private Button btnDesbloquarUsuario;

        /**
         * The views are looked up once per holder, so later binds reuse these references instead
         * of searching the layout again.
         */
        public ChatsViewHolder(@NonNull View itemView) {
            super(itemView);

            btnDesbloquarUsuario = (Button) itemView.findViewById(R.id.btnDesbloquarUsuario);
            imgProfile = itemView.findViewById(R.id.users_profile_imageLockedUser);
            txtNombre = itemView.findViewById(R.id.txt_users_nombre_profileLockedUser);
        }
    }

    /**
     * Si un usuario bloqueado ha sido borrado, se elimina de nuestra lista de bloqueados.
     * @param userID del usuario bloqueado borrado.
     */
    private void borrarMensajesUsuariosConCuentasEliminadas(String userID){
        // Deletes only the entry under this user's Locked node. The outcome is written to the log
        // and never shown to the user.
        rootLockedContacts.child(userID).removeValue()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){
                            Log.e("REMOVE CHAT: ", "Usuario borrado de Contacts/Locked");
                        } else {
                            Log.e("REMOVE CHAT: ", "Usuario no borrado de Contacts/Locked");
                        }
                    }
                });


    }

    /**
     * Al desbloquear un usuario, se guarda como contacto en ambos sentidos y se elimina de los bloqueados.
     * @param userReceiverID id del usuario bloqueado.
     */
    private void desbloquarUsuario(final String userReceiverID){

        // Logs the unblock event with no parameters, before any database write is attempted.
        firebaseAnalytics.logEvent("UsuBloqUsuuDesbloqueado", null);

        // The three steps run in order: Saved from this user to the other, Saved from the other to
        // this user, and then removal from Locked. A failure at any step stops the chain, leaves
        // the Locked entry and the row in place, and keeps any earlier Saved write.
        rootDesbloquearContacts.child("Saved")
                .child(currentUserID)
                .child(userReceiverID)
                .setValue("ON")
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()){

                            rootDesbloquearContacts.child("Saved")
                                    .child(userReceiverID)
                                    .child(currentUserID)
                                    .setValue("ON")
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()){
                                                // Removing the Locked entry is what makes the row
                                                // disappear from the adapter, and it may trigger the
                                                // empty-state view.
                                                rootDesbloquearContacts.child("Locked")
                                                        .child(currentUserID)
                                                        .child(userReceiverID)
                                                        .removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                                                    @Override
                                                    public void onComplete(@NonNull Task<Void> task) {
                                                        if (task.isSuccessful()){
                                                            // The confirmation toast appears only when all three
                                                            // steps succeed. Failures show no message.
                                                            Toast.makeText(UsuariosBloqueadosActivity.this.getBaseContext(),
                                                                    "Usuario desbloqueado",
                                                                    Toast.LENGTH_SHORT).show();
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
}
