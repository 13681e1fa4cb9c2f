/*
 * Lists the signed-in user's saved contacts as chat rows, each filled live with that contact's
 * profile and the latest message exchanged with them. onCreateView sets up the views and a
 * listener on the saved-contacts node that switches between the loader and an empty-space view.
 * onStart builds and starts a new FirebaseRecyclerAdapter over that node, and onStop detaches it
 * and stops it. Each bound row holds two listeners tied to its contact, which quitarListenersFila
 * removes before the row is bound again or when it is recycled. When a contact's profile no longer
 * exists, that contact's saved entry, locked entry and messages are deleted under this user.
 */
package bridavo.com.bridavo.vista.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.MensajeChatUnico;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.profile.VerIMGActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/*
* Este fragment muestra todos los chats de un usuario
* */

public class ChatsFragment extends Fragment {

    private RecyclerView recyclerView;
    private FirebaseAuth auth;
    /**
     * Uid of the signed-in user, set in init; the saved, locked and message references all end in
     * it, while usersRef covers every user.
     */
    private String currentUserID;
    /**
     * Contacts/Saved/<uid>: its child keys are the contact ids that drive both the adapter and the
     * empty check.
     */
    private DatabaseReference chatRef;
    private DatabaseReference usersRef;
    private DatabaseReference contactsLockedRef;
    /**
     * Messages/<uid>: one child per contact holds the messages with that contact.
     */
    private DatabaseReference mensajesRef;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Loader view, shown at each onStart and hidden once a row's profile arrives or the saved list
     * turns out empty.
     */
    private View cardangoChats;
    private View whieSpaceUsuariosBloqueados;
    /**
     * Kept so onDestroyView can remove this exact listener from chatRef.
     */
    private ValueEventListener chatsListener;
    /**
     * A new adapter is built at every onStart.
     */
    private FirebaseRecyclerAdapter<String, ChatsViewHolder> adapter;


    public ChatsFragment() {

    }

    /**
     * init must run first because it assigns recyclerView, chatRef and the views used below.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chats, container, false);

        init(view);
        recyclerView.setLayoutManager(layoutManager);
        Log.e("CHAT CURRENT ID ", currentUserID);
        setRVDivider();
        // Fires once with the current list and again on every change to it, until onDestroyView
        // removes it.
        chatsListener = chatRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // With no saved contacts no row is ever bound to hide the loader, so it is hidden
                // here.
                if (dataSnapshot.exists()){
                    whieSpaceUsuariosBloqueados.setVisibility(View.GONE);
                }else {
                    cardangoChats.setVisibility(View.GONE);
                    whieSpaceUsuariosBloqueados.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
        return view;
    }

    /*
    * Aqui divido con un divisor. Esta creado en Drawable.
    * La opcion VERTICAL es para listas verticales
    * */

    private void setRVDivider(){
        // A NullPointerException while building the divider is caught, so the list is shown
        // without one instead of failing view creation.
        try {
            DividerItemDecoration dividerLinea = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
            Drawable drawable = getResources().getDrawable(R.drawable.divider); //Aqui agrego el divisor de margen estilo divider
            dividerLinea.setDrawable(drawable);
            recyclerView.addItemDecoration(dividerLinea);
        }catch (NullPointerException ex){
            ex.getStackTrace();
        }

    }

    /**
     * Needs a signed-in user: with none, getCurrentUser() returns null and getUid() throws.
     */
    private void init(View view){
        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();
        chatRef = FirebaseDatabase.getInstance().getReference().child("Contacts")
                .child("Saved").child(currentUserID);
        contactsLockedRef = FirebaseDatabase.getInstance().getReference().child("Contacts")
                .child("Locked").child(currentUserID);
        usersRef = FirebaseDatabase.getInstance().getReference().child("Usuarios");
        mensajesRef = FirebaseDatabase.getInstance().getReference().child("Messages").child(currentUserID);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView = view.findViewById(R.id.chatsList);
        cardangoChats = view.findViewById(R.id.cargandoDatosFragmentChat);
        whieSpaceUsuariosBloqueados = view.findViewById(R.id.whieSpaceChatUsuariosBloqueados);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shown again on every start, since the rebuilt adapter binds its rows from scratch.
        cardangoChats.setVisibility(View.VISIBLE);
        // Each child value is parsed as a String, but only the child keys are used, through
        // getRef(position).getKey().
        FirebaseRecyclerOptions opciones = new FirebaseRecyclerOptions.Builder<String>()
                .setQuery(chatRef, String.class).build();

        /*Este FirebaseAdapter saca la referencia del usuario que tiene chat guardado
        * obtiene su imagen y nombre para mostrarlos en la interfaz CHATS
        * */
        adapter = new FirebaseRecyclerAdapter<String, ChatsViewHolder>(opciones) {


            @Override
            protected void onBindViewHolder(@NonNull final ChatsViewHolder holder, int position,
                                            @NonNull String model) {

                // The key is the contact's uid; the model value is not read.
                final String usersIDS = getRef(position).getKey();
                // A reused row still has the listeners of the contact it showed before; they are
                // removed so only this contact writes into it, and its old message is cleared.
                quitarListenersFila(holder);
                // Stored before the listeners are added so quitarListenersFila can later rebuild
                // the same paths to remove them.
                holder.usersID = usersIDS;
                // Cleared so a contact with no messages does not show text left from the row's
                // previous contact.
                holder.txtEstado.setText("");
                holder.txtFecha.setText("");
                // A live listener, so profile edits update the row while it stays bound.
                holder.usuarioListener = usersRef.child(usersIDS).addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                        Log.e("CHAT ", dataSnapshot.toString());

                        // getValue() is null for a missing imagen or alias, so toString throws and
                        // the catch below leaves the row unfilled.
                        if (dataSnapshot.exists()){
                            try {
                                final String imagenUsu = dataSnapshot.child("imagen").getValue().toString();
                                final String userNombre = dataSnapshot.child("alias").getValue().toString();

                                // NO_IMG marks a profile with no photo; the placeholder drawable
                                // is shown instead.
                                if (imagenUsu.equals("NO_IMG")){
                                    Glide.with(getContext()).load(R.drawable.no_img_perfil).into(holder.imgProfile);
                                }else {
                                    // If the URL fails to load, the same placeholder is shown as
                                    // the error image.
                                    Glide.with(getContext()).load(imagenUsu).apply(new RequestOptions()
                                            .error(R.drawable.no_img_perfil)).into(holder.imgProfile);
                                }

                                holder.txtNombre.setText(userNombre);
                                // Whichever row gets its profile first hides the loader.
                                LoadingScreen.hideScreen(cardangoChats);

                                // The click listeners are set again on each profile change, so
                                // they capture the latest image and alias.
                                holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        // The placeholder has no image to enlarge, so no viewer is
                                        // opened.
                                        if (!imagenUsu.equals("NO_IMG")){
                                            Intent intent = new Intent(getContext(), VerIMGActivity.class);
                                            intent.putExtra("img_ver", imagenUsu);
                                            startActivity(intent);
                                        }

                                    }
                                });

                                holder.itemView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View vista) {
                                        // Opens the chat with the contact's uid, alias and image
                                        // URL or NO_IMG marker as extras.
                                        startActivity(new Intent(getContext(), ChatActivity.class)
                                                .putExtra("FRINED_USER_ID", usersIDS)
                                                .putExtra("FRINED_USER_NOMBRE", userNombre)
                                                .putExtra("FRINED_USER_IMG", imagenUsu));
                                    }
                                });
                            }catch (NullPointerException ex){
                                ex.getStackTrace();
                                ex.getMessage();
                            }
                        }else {
                            // No profile under Usuarios: the account was deleted, so its chat goes.
                            borrarMensajesUsuariosConCuentasEliminadas(usersIDS);
                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

                //Esta parte es para sacar el ultimo mensaje de cada chat
                holder.mensajeListener = mensajesRef.child(usersIDS).limitToLast(1).addChildEventListener(new ChildEventListener() {
                    // limitToLast(1) first delivers the newest message; when a newer one arrives
                    // it is added here as well, so the row always shows the latest message.
                    @Override
                    public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                        // The snapshot is mapped onto MensajeChatUnico, so the stored field names
                        // must match its properties.
                        MensajeChatUnico mensaje = dataSnapshot.getValue(MensajeChatUnico.class);
                        holder.txtEstado.setText(mensaje.getMessage());
                        holder.txtFecha.setText(mensaje.getFechaHora());
                        Log.e("MENSAJE ADDED", mensaje.getMessage() + " / " + mensaje.getFechaHora());
                    }

                    @Override
                    public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {
                        MensajeChatUnico mensaje = dataSnapshot.getValue(MensajeChatUnico.class);
                        holder.txtEstado.setText(mensaje.getMessage());
                        holder.txtFecha.setText(mensaje.getFechaHora());
                        Log.e("MENSAJE CHANGED", mensaje.getMessage() + " / " + mensaje.getFechaHora());
                    }

                    // When a newer message pushes this one out of the one-item window, the
                    // onChildAdded that follows overwrites the text.
                    @Override
                    public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                    }

                    @Override
                    public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String previousChildName) {

                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }

            // Stops updates to a row that is leaving the screen, before it is reused for another
            // contact.
            @Override
            public void onViewRecycled(@NonNull ChatsViewHolder holder) {
                quitarListenersFila(holder);
            }

            @NonNull
            @Override
            public ChatsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Inflated against the parent for its layout params but not attached, because
                // RecyclerView attaches rows itself.
                View view = LayoutInflater.from(getContext()).inflate(R.layout.chat_layout_card, parent, false);
                return new ChatsViewHolder(view);
            }
        };
        recyclerView.setAdapter(adapter);
        // Starts the query; rows are only bound after this call.
        adapter.startListening();
    }

    /**
     * Undoes onStart: removing the adapter recycles the rows, which removes their listeners, and
     * the adapter stops listening; the next onStart builds and starts a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        recyclerView.setAdapter(null);
        adapter.stopListening();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with onCreateView, while the adapter is paired with onStart and onStop.
        chatRef.removeEventListener(chatsListener);
    }

    /*
    * Esta es la clase de la interfaz al momento de cargar y mostrar los chats en el RecyclerView
    * */
    public static class ChatsViewHolder extends RecyclerView.ViewHolder{

        /**
         * Views inside chat_layout_card that onBindViewHolder fills.
         */
        private ImageView imgProfile;
        private TextView txtNombre, txtEstado, txtFecha;
        // The contact this row shows and its listeners, removed when the row is bound again or
        // recycled.
        private String usersID;
        /**
         * Both listeners are kept with usersID so removal targets the same paths they were added
         * to.
         */
        private ValueEventListener usuarioListener;
        private ChildEventListener mensajeListener;

        public ChatsViewHolder(@NonNull View itemView) {
            super(itemView);

            // Looked up once per holder, so binding does not search the layout again.
            imgProfile = itemView.findViewById(R.id.users_profile_image);
            txtNombre = itemView.findViewById(R.id.txt_users_nombre_profile);
            txtEstado = itemView.findViewById(R.id.txt_user_mensaje);
            txtFecha= itemView.findViewById(R.id.txtFechaMensaje);
        }
    }

    /**
     * usersID is null only on a holder that was never bound and so has no listeners to remove.
     */
    private void quitarListenersFila(ChatsViewHolder holder) {
        if (holder.usersID != null) {
            usersRef.child(holder.usersID).removeEventListener(holder.usuarioListener);
            // A new limitToLast(1) query on the same path is built to remove the listener,
            // matching the query it was added on.
            mensajesRef.child(holder.usersID).limitToLast(1).removeEventListener(holder.mensajeListener);
        }
    }

    //Borrado: Si el usuario aun tiene el chat guardado
    //se borra de Contacts y Messages
    private void borrarMensajesUsuariosConCuentasEliminadas(final String usuarioAEliminarChatID){

        //Borramos de Contacts/Saved
        chatRef.child(usuarioAEliminarChatID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            // Once this entry is gone the adapter drops the row, and chatsListener checks again
            // whether any chats remain.
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The outcome is only logged; nothing in the row depends on it.
                if (task.isSuccessful()){
                    Log.e("REMOVE CHAT: ", "Usuario borrado de Contacts/Saved");
                }else {
                    Log.e("REMOVE CHAT: ", "Usuario no borrado de Contacts/Saved\"");
                }
            }
        });

        //Borramos de Contacts/Locked
        contactsLockedRef.child(usuarioAEliminarChatID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            // Also removed if the contact was locked; removing a path that does not exist also
            // completes.
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    Log.e("REMOVE CHAT: ", "Usuario borrado de Contacts/Locked");
                }else {
                    Log.e("REMOVE CHAT: ", "Usuario no borrado de Contacts/Locked");
                }
            }
        });

        //Borramos los mensajes de Messages
        mensajesRef.child(usuarioAEliminarChatID).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
            // The three deletions are started together and do not wait for each other, so they can
            // finish in any order.
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()){
                    Log.e("REMOVE CHAT: ", "Mensajes borrados");
                }else {
                    Log.e("REMOVE CHAT: ", "Mensajes no borrados");
                }
            }
        });
    }
}
