/*
 * Shows a vertical swipe stack of cards for the people in the same country and city as the
 * signed-in user, filtered by the gender stored in shared preferences. onCreateView sets up the
 * views, the card stack layout manager and the three buttons. onStart attaches a listener to the
 * user's own node, and each time pais, ciudad, latitud and longitud are read, getDatosUsuarios
 * builds a FirebaseRecyclerAdapter over Paises/pais/ciudad/sexo and places it on the card stack.
 * Each bound card gets its person's age, and their distance from the user's coordinates. The
 * "search again" panel appears when the top position reaches the item count, and onStop undoes
 * what onStart and getDatosUsuarios started.
 */
package bridavo.com.bridavo.vista.buscar;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.PersonaBusqueda;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.util.LocationDistance;
import bridavo.com.bridavo.vista.buscar.miciudad.CardStackAdapter;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.yuyakaido.android.cardstackview.CardStackLayoutManager;
import com.yuyakaido.android.cardstackview.CardStackListener;
import com.yuyakaido.android.cardstackview.CardStackView;
import com.yuyakaido.android.cardstackview.Direction;
import com.yuyakaido.android.cardstackview.StackFrom;

import java.util.Calendar;

/**
 * Clase java que muestra las tarjetas de las personas
 * que se encuentren en la misma ciudad que el usuario actual.
 */
public class BuscarMismaCiudadFragment extends Fragment implements CardStackListener {

    /**
     * Log tag used by the card stack callbacks.
     */
    private static final String TAG = "CardStackView";

    /**
     * Stays null until the user's location data first loads, and is replaced on each later change.
     * Its item count is compared with the manager's top position to decide whether the stack is
     * exhausted.
     */
    private FirebaseRecyclerAdapter<PersonaBusqueda, FindFriendsViewHolder> adapter;

    private DatabaseReference rootRef;
    private FirebaseAuth auth;
    /**
     * Read once in init from the signed-in user; getCurrentUser() returns null when nobody is
     * signed in, so a signed-in user is a precondition of creating this view.
     */
    private String currentUserID;

    private RecyclerView recyclerView;
    /**
     * Created in init with this fragment as its CardStackListener and configured in initCardStack;
     * its top position is the index of the card currently on top.
     */
    private CardStackLayoutManager manager;
    private CardStackAdapter adapterCardStack;
    private CardStackView cardStackView;
    /**
     * Preferences file "interesesGenero_prefs"; its "sexo_id" entry picks the gender branch of the
     * search query.
     */
    private SharedPreferences prefSexo;

    private FloatingActionButton btnDeshacer;
    private FloatingActionButton btnSiguiente;

    private ImageButton btnVolverABuscar;

    /**
     * Last path segment of the search query, read only in onCreateView with "Mujer" as default, so
     * a preference change is seen only when the view is created again.
     */
    private String sexo;

    private View loadingScreen;
    /**
     * Panel offering to search again, shown when every card has been swiped.
     */
    private View layoutVolverBuscar;

    /**
     * Read from the user's node as strings; the coordinates are parsed with Double.valueOf each
     * time a card is bound.
     */
    private String paisCurrentUser, ciudadCurrentUser;
    private String latCurrentUser, longCurrentUser;

    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Kept so onStop can remove exactly the listener that getDatosCurrentUser added.
     */
    private ValueEventListener usuarioListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_buscar_misma_ciudad, container, false);

        // init must run first because it creates prefSexo and the manager, which the next two
        // steps use.
        init(view);

        sexo = prefSexo.getString("sexo_id", "Mujer");

        initCardStack();

        // The manager is attached only after initCardStack has configured it.
        cardStackView.setLayoutManager(manager);

        btnDeshacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each button logs its own analytics event before acting.
                firebaseAnalytics.logEvent("BusqMismaCiudRewind", null);
                rewindCard();
            }
        });

        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqMismaCiudNext", null);
                swipeCard();
            }
        });

        btnVolverABuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqMismaCiudVolverBuscar", null);
                volverABuscar();
            }
        });

        return view;
    }

    /**
     * Animación del botón volver a buscar personas.
     */
    private void volverABuscar() {

        // Rewinding brings back the last swiped card, so the top position drops below the item
        // count and the panel can be hidden.
        rewindCard();

        // The button grows to 1.3 and turns -360 degrees over 300 ms, then shrinks back over 100
        // ms. Rotation is reset to 0 at the end, so the next press animates a full turn again
        // instead of staying at -360.
        btnVolverABuscar.animate().scaleX(1.3f).scaleY(1.3f).rotation(-360f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                btnVolverABuscar.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnVolverABuscar.setRotation(0);
                        // The panel is hidden only when the animation ends, so the button stays
                        // visible while it spins.
                        layoutVolverBuscar.setVisibility(View.GONE);
                    }
                });
            }
        });

    }

    /**
     * Inicializamos la lista de la tarjeta
     */
    private void initCardStack() {
        // Stacks three visible cards with an 8 offset and 0.95 scale between them. A card is
        // swiped once dragged 30% of the threshold distance, tilting at most 20 degrees. Only
        // vertical directions are enabled, and horizontal scrolling is turned off.
        manager.setStackFrom(StackFrom.None);
        manager.setVisibleCount(3);
        manager.setTranslationInterval(8.0f);
        manager.setScaleInterval(0.95f);
        manager.setSwipeThreshold(0.3f);
        manager.setMaxDegree(20.0f);
        manager.setDirections(Direction.VERTICAL);
        manager.setCanScrollHorizontal(false);
        manager.setCanScrollVertical(true);
    }

    /**
     * Cambiamos de card (tarjeta) con el botón flotante al siguiente
     */
    private void swipeCard() {
        // Swiping moves the top position forward by one and fires onCardSwiped.
        cardStackView.swipe();

        // The button shrinks to 0.8 and slides 56 dp to the right over 300 ms, then returns over
        // 100 ms; pxFromDp keeps the slide the same physical length, e.g. 112 px at density 2.0.
        btnSiguiente.animate().scaleX(0.8f).scaleY(0.8f).translationX(pxFromDp(56)).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                btnSiguiente.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(100);
            }
        });
    }

    /**
     * Inverse of pxFromDp: at density 2.0, 112 px gives 56 dp.
     */
    public static float dpFromPx(final Context context, final float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Uses the fragment's resources, so it needs the fragment to be attached.
     */
    public float pxFromDp(final float dp) {
        return  dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Revertimos el bucle de card (tarjeta) esto quiere decir que la anterior pasaría a ser la actual
     */
    private void rewindCard() {
        // Restores the previously swiped card to the top and fires onCardRewound.
        cardStackView.rewind();
        // Same shrink and full turn as the search-again button, with rotation reset to 0 so each
        // press turns again.
        btnDeshacer.animate().scaleX(0.8f).scaleY(0.8f).rotation(-360f).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                btnDeshacer.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnDeshacer.setRotation(0);
                    }
                });
            }
        });
    }

    /**
     * Inicializamos variables
     */
    private void init(View view) {
        // Analytics is taken from the host activity.
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);

        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();
        rootRef = FirebaseDatabase.getInstance().getReference();

        try {
            // Private preferences shared with the rest of the app under this file name.
            prefSexo = getActivity().getSharedPreferences("interesesGenero_prefs", Context.MODE_PRIVATE);
        } catch (NullPointerException e) {
            e.getStackTrace();
            e.getMessage();
        }

        btnDeshacer = view.findViewById(R.id.btnBusquedaMiCiudadDESHACER);
        btnSiguiente = view.findViewById(R.id.btnBusquedaMiCiudadSIGUIENTE);

        loadingScreen = view.findViewById(R.id.loadingScreenBuscarMiCiudad);
        layoutVolverBuscar = view.findViewById(R.id.volverBuscarMiCiudad);
        btnVolverABuscar = view.findViewById(R.id.btnVolverBuscarMiCiudad);

        // Passing this fragment as listener routes the drag, swipe, rewind and cancel callbacks
        // below to it.
        manager = new CardStackLayoutManager(getActivity(), this);
        cardStackView = view.findViewById(R.id.card_stack_view);



    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {
        // Ratio is how far the card has been dragged towards the swipe threshold.
        Log.d(TAG, "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    @Override
    public void onCardSwiped(Direction direction) {
        Log.d(TAG, "onCardSwiped: p = " + manager.getTopPosition() + ", d = " + direction);
        // When the top position equals the item count, every card has been swiped: with 5 people,
        // after the fifth swipe the top is 5 and the panel appears.
        if (manager.getTopPosition() == adapter.getItemCount()) {

            layoutVolverBuscar.setVisibility(View.VISIBLE);

        } else {

            layoutVolverBuscar.setVisibility(View.GONE);

        }


        switch (direction) {
            case Bottom:
                return;
            case Top:
                return;
            case Right:
                return;
            case Left:
        }
    }

    @Override
    public void onCardRewound() {
        // Logs the top position after a rewind.
        Log.d(TAG, "onCardRewound: " + manager.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        Log.d(TAG, "onCardCanceled:" + manager.getTopPosition());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the fragment starts, matching the removal in onStop.
        getDatosCurrentUser();
    }

    /**
     * Recuperamos los datos del usuario actual
     * para poder buscar en su misma ciudad personas
     */
    private void getDatosCurrentUser() {

        // Stays visible until a card is bound or the user data cannot be read.
        loadingScreen.setVisibility(View.VISIBLE);

        // This listener stays attached until onStop, so every change to this user's node runs
        // getDatosUsuarios again. That builds a new adapter for the current country and city.
        usuarioListener = rootRef.child("Usuarios").child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // If pais, ciudad, latitud or longitud is missing, getValue() returns null and
                // toString() throws. The exception is caught, so getDatosUsuarios is not called and
                // the loading screen is hidden.
                if (dataSnapshot.exists()) {
                    try {

                        // toString() accepts the stored values whether they were saved as strings
                        // or numbers.
                        paisCurrentUser = dataSnapshot.child("pais").getValue().toString();
                        ciudadCurrentUser = dataSnapshot.child("ciudad").getValue().toString();
                        latCurrentUser = dataSnapshot.child("latitud").getValue().toString();
                        longCurrentUser = dataSnapshot.child("longitud").getValue().toString();

                        Log.e("BUSQUEDA:", paisCurrentUser + " / " + ciudadCurrentUser + " / "
                                + latCurrentUser + " / " + longCurrentUser);

                        getDatosUsuarios();

                    } catch (NullPointerException e) {
                        e.getStackTrace();
                        e.getMessage();
                        LoadingScreen.hideScreen(loadingScreen);
                    }
                } else {

                    LoadingScreen.hideScreen(loadingScreen);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // A cancelled read (e.g. denied by database rules) only hides the loading screen.
                LoadingScreen.hideScreen(loadingScreen);
            }
        });
    }

    /**
     * Método que recuperamos los datos del usuario del adaptador
     * para posteriormente rellenar el item.
     */
    private void getDatosUsuarios() {


        // Queries Paises/pais/ciudad/sexo. Each child is deserialized into a PersonaBusqueda, and
        // its key is that person's user id.
        FirebaseRecyclerOptions<PersonaBusqueda> options =
                new FirebaseRecyclerOptions.Builder<PersonaBusqueda>()
                        .setQuery(rootRef.child("Paises").child(paisCurrentUser)
                                .child(ciudadCurrentUser).child(sexo), PersonaBusqueda.class)
                        .build();

        // The adapter built for an earlier change stops listening before it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<PersonaBusqueda, FindFriendsViewHolder>(options) {
            @NonNull
            @Override
            public FindFriendsViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Each card is inflated from item_card_stack.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_stack, parent, false);
                return new FindFriendsViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final FindFriendsViewHolder holder, int position, @NonNull final PersonaBusqueda busqueda) {

                // The snapshot key at this position is the person's user id; it decides the
                // own-card case and is sent to the chat screen.
                final String idUsuarioAVisitar = getRef(holder.getAdapterPosition()).getKey();

                Log.e("ID:", currentUserID + " / " + idUsuarioAVisitar);

                final TextView textNombreEdad = holder.nombreEdad;
                final TextView textDistancia = holder.distancia;
                ImageButton btnChat = holder.btnChat;
                final ImageView imgUser = holder.imgUser;
                LinearLayout layoutUbicacion = holder.layoutUbicacionCardStack;
                LinearLayout layoutBottom = holder.layoutBottom;

                //HALLAR EDAD
                String fechaNac = busqueda.getFecha_nacimiento();
                // The birth date is expected as day-month-year separated by dashes: "05-03-1995"
                // gives dia 5, mes 3, anio 1995.
                String[] fechaDividir = fechaNac.split("-");

                int dia = Integer.parseInt(fechaDividir[0]);
                int mes = Integer.parseInt(fechaDividir[1]);
                int anio = Integer.parseInt(fechaDividir[2]);

                final int edad = getEdadUsuario(anio, mes, dia);

                final String img = busqueda.getImagen();

                //LOGICA IMAGEN
                if (img.equals("NO_IMG")) {
                    Glide.with(getContext())
                            .load(R.drawable.no_img_perfil)
                            .into(imgUser);
                } else {
                    Glide.with(getContext())
                            .load(img)
                            .apply(new RequestOptions()
                                    .error(R.drawable.no_img_perfil))
                            .into(imgUser);
                }

                // The user's own card can appear when they match their own city and gender. It is
                // shown dimmed, without details or chat, and its clicks only log. Both branches
                // set every visibility and the alpha because recycled holders may come from the
                // other case.
                if (currentUserID.equals(idUsuarioAVisitar)) {

                    textNombreEdad.setVisibility(View.GONE);
                    layoutUbicacion.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.GONE);
                    btnChat.setVisibility(View.GONE);

                    imgUser.setAlpha(0.7f);

                    btnChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("CARD:", "clic chat");
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.e("CARD:", "clic item");
                        }
                    });


                } else {

                    textNombreEdad.setVisibility(View.VISIBLE);
                    layoutUbicacion.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnChat.setVisibility(View.VISIBLE);

                    imgUser.setAlpha(1f);

                    Log.e("XXX" + holder.getAdapterPosition(), "LAT LONG: " + busqueda.getLatitud() + "/" + busqueda.getLongitud());

                    final String nombre = busqueda.getAlias();

                    textNombreEdad.setText(nombre + ", " + edad);

                    final float[] results = new float[1];
                    // distanceBetween writes the distance in metres into results[0].
                    Location.distanceBetween(Double.valueOf(latCurrentUser), Double.valueOf(longCurrentUser),
                            Double.valueOf(busqueda.getLatitud()), Double.valueOf(busqueda.getLongitud()),
                            results);

                    Log.e("XXX KM DIST: ", LocationDistance.formatDist(results[0]));

                    // The same formatted text is shown on the card and passed to the profile
                    // screen.
                    final String distancia = LocationDistance.formatDist(results[0]);

                    textDistancia.setText("a unos " + distancia);


                    btnChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            firebaseAnalytics.logEvent("BusqMismaCiudChatear", null);

                            // The chat screen receives the person's id, alias and image.
                            startActivity(new Intent(getContext(), ChatActivity.class)
                                    .putExtra("FRINED_USER_ID", idUsuarioAVisitar)
                                    .putExtra("FRINED_USER_NOMBRE", nombre)
                                    .putExtra("FRINED_USER_IMG", img));
                        }
                    });

                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            firebaseAnalytics.logEvent("BusqMismaCiudVerPerfilUsu", null);

                            // The position is read again at click time, since the item may have
                            // moved after binding.
                            int position = holder.getAdapterPosition();
                            String id = getRef(position).getKey();

                            Intent intentProfileUser = new Intent(getContext(), ProfileToVisitActivity.class);

                            intentProfileUser.putExtra("FRINED_USER_ID", id);
                            intentProfileUser.putExtra("FRINED_USER_IMG", img);
                            intentProfileUser.putExtra("FRINED_USER_DISTANCIA", distancia);
                            intentProfileUser.putExtra("FRINED_USER_NOMBRE", nombre);
                            intentProfileUser.putExtra("FRINED_USER_EDAD", String.valueOf(edad));

                            startActivity(intentProfileUser);
                        }
                    });
                }

                // Hides the loading screen once any card is bound.
                LoadingScreen.hideScreen(loadingScreen);


            }

            @Override
            public void onDataChanged() {
                // Runs after each batch of query changes. With no people, the top position 0
                // equals the count 0, so the panel is shown right away.
                super.onDataChanged();

                if (manager.getTopPosition() == adapter.getItemCount()) {
                    layoutVolverBuscar.setVisibility(View.VISIBLE);
                } else {
                    layoutVolverBuscar.setVisibility(View.GONE);
                }
            }


        };
        // The adapter is placed on the stack before it starts listening, so the first results are
        // drawn into it.
        cardStackView.setAdapter(adapter);

        adapter.startListening();

    }

    @Override
    public void onStop() {
        super.onStop();
        // The adapter stays null until the user's data has loaded. This stop pairs with the
        // startListening call in getDatosUsuarios, and the removal with the listener that
        // onStart adds through getDatosCurrentUser.
        if (adapter != null) {
            adapter.stopListening();

        }
        rootRef.child("Usuarios").child(currentUserID).removeEventListener(usuarioListener);

    }

    /**
     * Método en el que devuelve la edad del usuario
     */
    private int getEdadUsuario(int anioNacimiento, int mesNacimiento, int diaNacimiento) {

        // Both calendars start at the current moment; only the birth one is changed.
        Calendar fechaNaci = Calendar.getInstance();
        Calendar fechaActual = Calendar.getInstance();

        // Se restan los años
        fechaNaci.set(anioNacimiento, mesNacimiento - 1, diaNacimiento);
        // E.g. born in 1995, checked in 2025, gives 30 before the birthday check.
        int anios = fechaActual.get(Calendar.YEAR) - fechaNaci.get(Calendar.YEAR);

        // Comparing the day of the year decides whether the birthday has passed yet this year. For
        // example, a 30-year gap with today on day 100 and the birthday on day 150 gives 29.
        // The days of the year are compared within this same year, so leap years do not shift them.
        fechaNaci.set(Calendar.YEAR, fechaActual.get(Calendar.YEAR));
        int diaAnioActual = fechaActual.get(Calendar.DAY_OF_YEAR);
        int diaAnioNacimiento = fechaNaci.get(Calendar.DAY_OF_YEAR);

        // Si aún no ha llegado el día del cumpleaños este año, se resta uno
        if (diaAnioActual < diaAnioNacimiento) {
            anios = anios - 1;
        }
        return anios;
    }

    /**
     * Clase estática que inicializa los views
     */
    public static class FindFriendsViewHolder extends RecyclerView.ViewHolder {

        private TextView nombreEdad;
        private TextView distancia;
        private ImageButton btnChat;
        private ImageView imgUser;

        private LinearLayout layoutUbicacionCardStack;
        private LinearLayout layoutBottom;

        /**
         * Looks up every child view once per holder, so binding does not search the layout again.
         */
        FindFriendsViewHolder(View itemView) {
            super(itemView);

            // Image and chat button of the card.
            imgUser = itemView.findViewById(R.id.imgBuscarPersIMG);
            btnChat = itemView.findViewById(R.id.btnBusquedaMiCiudadCHATEAR);

            // item_name shows "alias, age" and item_city shows the distance text.
            nombreEdad = itemView.findViewById(R.id.item_name);
            distancia = itemView.findViewById(R.id.item_city);

            // Bottom area and location row, both hidden on the user's own card.
            layoutBottom = itemView.findViewById(R.id.layoutBottom);

            layoutUbicacionCardStack = itemView.findViewById(R.id.layoutUbicacionCardStack);

        }
    }
}
