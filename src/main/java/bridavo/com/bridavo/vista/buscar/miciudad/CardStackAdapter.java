/*
 * Supplies the card views for a RecyclerView of searched people. onCreateViewHolder inflates one
 * card layout, ViewHolder looks up its child views, and onBindViewHolder fills them from the
 * PersonaBusqueda at each position. The adapter stores the list it receives rather than a copy, so
 * addSpots and any outside change to that list affect what getItemCount and binding see.
 */
package bridavo.com.bridavo.vista.buscar.miciudad;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.PersonaBusqueda;

import com.bumptech.glide.Glide;

import java.util.List;

public class CardStackAdapter extends RecyclerView.Adapter<CardStackAdapter.ViewHolder> {
    private LayoutInflater inflater;
    private Activity context;
    private List<PersonaBusqueda> personaBusquedas;

    public CardStackAdapter(Activity context, List<PersonaBusqueda> personaBusquedas) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.personaBusquedas = personaBusquedas;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView attach the card itself, while the
        // parent still supplies the layout params.
        return new ViewHolder(inflater.inflate(R.layout.item_card_stack, parent, false));
    }

    // configura los datos a cada elemento en el viewHolder
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PersonaBusqueda personaBusqueda = personaBusquedas.get(position);
        //configuramos los datos en la card
        holder.name.setText(personaBusqueda.getAlias());
        holder.city.setText(personaBusqueda.getFecha_nacimiento());
        // Glide loads the image asynchronously, tied to the Activity's lifecycle.
        Glide.with(context).load(personaBusqueda.getImagen()).into(holder.imgUser);

        //boton particular de CHAT (Chatear)
        holder.btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "Chateamos con: " + personaBusqueda.getAlias(), Toast.LENGTH_SHORT).show();
            }
        });

        //la parte de abajo del card
        holder.layoutBottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(v.getContext(), "BOTTOM: " + personaBusqueda.getAlias() , Toast.LENGTH_SHORT).show();
            }
        });

    }

    //obtener la longitud
    @Override
    public int getItemCount() {
        // Reflects the current size of the shared list.
        return personaBusquedas.size();
    }

    //para agregar elementos
    public void addSpots(List<PersonaBusqueda> list) {
        // Appends after the existing entries, so the new people take the next positions.
        personaBusquedas.addAll(list);
    }

    /**
     * Child views are looked up once per inflated card, so binding does not repeat findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView name;
        private TextView city;
        private ImageView imgUser;
        private ImageButton btnChat;
        private LinearLayout layoutBottom;

        //defimos los componentes(objetos)
        ViewHolder(View view) {
            super(view);
            imgUser = view.findViewById(R.id.imgBuscarPersIMG);
            btnChat = view.findViewById(R.id.btnBusquedaMiCiudadCHATEAR);
            name = view.findViewById(R.id.item_name);
            city = view.findViewById(R.id.item_city);
            layoutBottom = view.findViewById(R.id.layoutBottom);
        }
    }
}
