/*
 * Shows a RecyclerView list of people from LikesPersonaModel entries, one card per entry.
 * onCreateViewHolder inflates a card, and its holder caches the card's views. onBindViewHolder
 * fills the name, distance, time and photo for a position and sets two click listeners. Tapping
 * the photo opens ProfileToVisitActivity and tapping the floating button opens ChatActivity, both
 * with that row's user data as intent extras.
 */
package bridavo.com.bridavo.vista.likes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.LikesPersonaModel;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;

public class RViewLikesAdapter extends RecyclerView.Adapter<RViewLikesAdapter.DataObjectHolder> {
    private Context context;
    /**
     * The constructor stores the caller's list reference itself. Changes to it appear only after
     * the adapter is notified, and a null list makes getItemCount throw.
     */
    private ArrayList<LikesPersonaModel> listaPersonasLikes;

    @NonNull
    @Override
    public DataObjectHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_view_likes, parent, false);
        return new DataObjectHolder(view);
    }

    /**
     * Silences lint's restricted-API check for this method only.
     */
    @SuppressLint("RestrictedApi")
    @Override
    public void onBindViewHolder(@NonNull final DataObjectHolder holder, int position) {
        // Rows are read at the position parameter; getAdapterPosition() can be NO_POSITION while
        // binding after a data-set change. The name line is the alias, ", ", then the birth-date
        // field.
        holder.txtNombre.setText(listaPersonasLikes.get(position).getAlias() + ", " + listaPersonasLikes.get(position).getEdad());
        // The distance is shown after the prefix "a unos ", so a distance of "5" reads "a unos 5".
        holder.txtDistancia.setText("a unos " + listaPersonasLikes.get(position).getDistancia());
        holder.txtTimeStamp.setText(listaPersonasLikes.get(position).getTimeStamp());

        // If the image fails to load, no_img_perfil is shown instead. The request is bound to the
        // context given to the constructor.
        Glide.with(context)
                .load(listaPersonasLikes.get(position).getImagen())
                .apply(new RequestOptions().error(R.drawable.no_img_perfil))
                .into(holder.img);

        // The listener looks up the row when clicked, so it uses the holder's current position,
        // not the one at bind time; while the list is being redrawn there is none, and the tap
        // is ignored.
        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;

                // The five extras use the FRINED_USER_ keys exactly as written, so the receiving
                // screen must read them by these same strings.
                Intent intent = new Intent(context, ProfileToVisitActivity.class);
                intent.putExtra("FRINED_USER_ID", listaPersonasLikes.get(holder.getAdapterPosition()).getIdUserToVisit());
                intent.putExtra("FRINED_USER_IMG", listaPersonasLikes.get(holder.getAdapterPosition()).getImagen());
                intent.putExtra("FRINED_USER_DISTANCIA", listaPersonasLikes.get(holder.getAdapterPosition()).getDistancia());
                intent.putExtra("FRINED_USER_NOMBRE", listaPersonasLikes.get(holder.getAdapterPosition()).getAlias());
                intent.putExtra("FRINED_USER_EDAD", listaPersonasLikes.get(holder.getAdapterPosition()).getEdad());

                context.startActivity(intent);
            }
        });

        // setOnClickListener replaces the listener a recycled holder had from its earlier row, so
        // a reused card never opens a previous person. This button sends only the id, alias and
        // image to the chat screen.
        holder.fabTopPicks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return;
                context.startActivity(new Intent(context, ChatActivity.class)
                        .putExtra("FRINED_USER_ID", listaPersonasLikes.get(holder.getAdapterPosition()).getIdUserToVisit())
                        .putExtra("FRINED_USER_NOMBRE", listaPersonasLikes.get(holder.getAdapterPosition()).getAlias())
                        .putExtra("FRINED_USER_IMG", listaPersonasLikes.get(holder.getAdapterPosition()).getImagen()));
            }
        });

    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows and nothing is bound.
        return listaPersonasLikes.size();
    }

    public RViewLikesAdapter(Context context, ArrayList<LikesPersonaModel> likes) {
        this.context = context;
        this.listaPersonasLikes = likes;
    }

    /**
     * Finds each card's views once when the holder is created, so each later bind reuses them
     * instead of searching the layout again.
     */
    public class DataObjectHolder extends RecyclerView.ViewHolder {
        private ImageView img;
        private TextView txtNombre;
        private TextView txtDistancia;
        private TextView txtTimeStamp;
        private FloatingActionButton fabTopPicks;

        public DataObjectHolder(@NonNull View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            txtNombre = (TextView) itemView.findViewById(R.id.txtNombre);
            // The distance text is shown in the view whose id is txtQuedanXHoras.
            txtDistancia = (TextView) itemView.findViewById(R.id.txtQuedanXHoras);
            txtTimeStamp = (TextView) itemView.findViewById(R.id.txtTimeStampLikes);
            fabTopPicks = (FloatingActionButton) itemView.findViewById(R.id.fabTopPicks);
        }
    }
}
