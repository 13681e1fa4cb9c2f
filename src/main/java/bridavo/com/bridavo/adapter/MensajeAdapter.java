/*
 * Binds a shared list of chat messages to RecyclerView rows and lays each row out by sender. The
 * sender id is compared with the signed-in user's uid, which is read once at construction.
 * Messages from that uid sit at the end edge in the own-bubble colour with no avatar. All others
 * sit at the start edge with the receiver's picture and name. addMensaje and limpiarMensajes
 * change the same list the adapter reads and then notify the RecyclerView, while the view holder
 * looks up each row's views once so binding only sets values.
 */
package bridavo.com.bridavo.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.MensajeChatUnico;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Muestra los mensajes del chat, uno por fila. Los mensajes propios (from igual al usuario actual)
 * van a la derecha sin foto; los del otro usuario, a la izquierda con su foto.
 */
public class MensajeAdapter extends RecyclerView.Adapter<MensajeAdapter.MensajeViewHolder> {

    private List<MensajeChatUnico> listaMensajes;
    private Context context;
    private String imgReceptor;
    private String nombreReceptor;
    /**
     * Captured once in the constructor, so every row is compared against the user who was signed
     * in when the adapter was built.
     */
    private String currentUserID;

    /*La lista se guarda por referencia, así que los cambios de ChatActivity en ella se ven aquí*/
    public MensajeAdapter(List<MensajeChatUnico> listaMensajes, Context context, String imgReceptor, String nombreReceptor) {
        this.listaMensajes = listaMensajes;
        this.context = context;
        this.imgReceptor = imgReceptor;
        this.nombreReceptor = nombreReceptor;
        this.currentUserID = FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    @NonNull
    @Override
    public MensajeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself. Passing the
        // parent still lets the item layout's own layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mensaje_chat, parent, false);
        return new MensajeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MensajeViewHolder holder, int position) {
        MensajeChatUnico mensaje = listaMensajes.get(position);

        holder.txtMensaje.setText(mensaje.getMessage());
        holder.txtFechaHora.setText(mensaje.getFechaHora());

        // equals is called on currentUserID, so a message with a null sender falls into the
        // other-user branch instead of throwing. Rows are recycled, so each branch sets gravity,
        // colour and avatar visibility; otherwise a reused row would keep the look of the previous
        // message.
        if (currentUserID.equals(mensaje.getFrom())) {
            //Mensaje propio
            holder.layoutMensaje.setGravity(Gravity.END);
            holder.layoutBurbuja.setBackgroundColor(ContextCompat.getColor(context, R.color.color_mensaje_mio));
            holder.imgPerfil.setVisibility(View.GONE);
        } else {
            //Mensaje del otro usuario
            holder.layoutMensaje.setGravity(Gravity.START);
            holder.layoutBurbuja.setBackgroundColor(ContextCompat.getColor(context, R.color.color_mensaje_otro));
            holder.imgPerfil.setVisibility(View.VISIBLE);
            // Gives screen readers the receiver's name for the avatar.
            holder.imgPerfil.setContentDescription(nombreReceptor);

            // "NO_IMG" is the value registration stores when a user has no picture, so the bundled
            // profile drawable is loaded instead of a URL.
            if (imgReceptor.equals("NO_IMG")) {
                Glide.with(context).load(R.drawable.no_img_perfil).into(holder.imgPerfil);
            } else {
                // If the URL fails to load, Glide shows the same bundled drawable as the
                // no-picture case.
                Glide.with(context).load(imgReceptor).apply(new RequestOptions().error(R.drawable.no_img_perfil)).into(holder.imgPerfil);
            }
        }
    }

    @Override
    public int getItemCount() {
        return listaMensajes.size();
    }

    /*Añade un mensaje al final de la lista*/
    public void addMensaje(MensajeChatUnico mensaje) {
        listaMensajes.add(mensaje);
        // After the add, the new item's index is size - 1. For example, with 3 messages it goes in
        // at index 3, and only that row is bound.
        notifyItemInserted(listaMensajes.size() - 1);
    }

    /*Vacía la lista de mensajes*/
    public void limpiarMensajes() {
        listaMensajes.clear();
        // Every row is removed at once, so the whole data set is reported as changed rather than
        // item by item.
        notifyDataSetChanged();
    }

    /**
     * Caches the five views of one row so onBindViewHolder does not repeat findViewById on each
     * bind.
     */
    public static class MensajeViewHolder extends RecyclerView.ViewHolder {
        private LinearLayout layoutMensaje;
        private LinearLayout layoutBurbuja;
        private CircleImageView imgPerfil;
        private TextView txtMensaje;
        private TextView txtFechaHora;

        MensajeViewHolder(View itemView) {
            super(itemView);
            layoutMensaje = itemView.findViewById(R.id.layoutMensajeChat);
            layoutBurbuja = itemView.findViewById(R.id.layoutMensajeChatBurbuja);
            imgPerfil = itemView.findViewById(R.id.imgMensajeChatPerfil);
            txtMensaje = itemView.findViewById(R.id.txtMensajeChat);
            txtFechaHora = itemView.findViewById(R.id.txtMensajeChatFechaHora);
        }
    }
}
