/*
 * Lets the user pick a country and then a city from two spinners filled from the database's
 * "Paises" node, then shows the people stored under that country, city and the user's preferred
 * gender as a vertically swipeable card stack. A country selection reloads the city spinner, and a
 * real city selection builds a new FirebaseRecyclerAdapter for the path
 * Paises/country/city/gender. A persistent listener keeps the current user's latitude and
 * longitude in shared fields, which card binding reads to work out each person's distance. The
 * undo, next and search buttons rewind, swipe or reopen the spinners. A "back to search" layout
 * appears whenever the stack's top position reaches the adapter's item count.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class BusquedaPersonalizadaFragment extends Fragment implements CardStackListener {

    //BASE DE DATOS
    private FirebaseAuth auth;
    /**
     * Points at the database root and is used for the current user's node under "Usuarios".
     */
    private DatabaseReference rootRef;
    /**
     * Points at the "Paises" node: its child keys are countries, theirs are cities, then the
     * gender, then the entries whose keys are compared with the current user's id.
     */
    private DatabaseReference rootPaises;
    /**
     * Stays null until the first real city selection and is replaced on every later one, so each
     * lifecycle method checks it before use.
     */
    private FirebaseRecyclerAdapter<PersonaBusqueda, BusquedaPersonalizadaViewHolder> adapter;
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Kept so that onDestroyView can detach both listeners from the same references they were
     * added to.
     */
    private ValueEventListener paisesListener, usuarioListener;

    //SPINNER
    private SharedPreferences prefSexo;
    private Spinner spinnerPaises;
    private Spinner spinnerCiudades;
    /**
     * Each ArrayAdapter wraps its list below as backing storage, so changing the list and then
     * calling notifyDataSetChanged refreshes the spinner.
     */
    private ArrayAdapter<String> dataAdapterPaises;
    private ArrayAdapter<String> dataAdapterCiudades;
    private List<String> listaPaises;
    private List<String> listaCiudades;

    //BTN BUSCAR SEGUN TUS PREFERENCIAS
    private FloatingActionButton btnDeshacer;
    private FloatingActionButton btnSiguiente;
    private FloatingActionButton btnReSearch;

    //CARDS
    private CardStackView cardStackView;
    private CardStackLayoutManager manager;
    private CardStackAdapter adapterCardStack;
    private LinearLayout layoutSpinners;
    private View layoutVolverBuscar;
    private ImageButton btnVolverABuscar;
    private RelativeLayout layoutCardVBtns;

    //UTILIDADES
    private String currentUserID;
    /**
     * Filled from preferences in onCreateView and used as the third path segment of the search
     * query.
     */
    private String sexo;
    /**
     * Both start as null and are written by the listener in getLatLongCurrentUser, so cards bound
     * before it answers have no coordinates.
     */
    private String latCurrentUser;
    private String longCurrentUser;
    /**
     * Hidden after each card bind, or when the current user's node does not exist.
     */
    private View loadingScreen;

    /**
     * Runs init first because every later step uses the views, adapters and references it sets,
     * then wires spinners, listeners and buttons in order. If no gender preference is stored,
     * "Mujer" is used.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_busqueda_personalizada, container, false);
        //Obtenemos las vistas de cada uno
        init(view);
        //--------------------------------------------------------------------------------------------------------------------------------------
        //Obtenemos las preferencias de género del usuario
        sexo = prefSexo.getString("sexo_id", "Mujer");
        //--------------------------------------------------------------------------------------------------------------------------------------
        //CARDSTACKVIEW
        initCardStack();
        // The manager is configured by initCardStack before it is attached to the view.
        cardStackView.setLayoutManager(manager);
        //--------------------------------------------------------------------------------------------------------------------------------------
        //CONFIGURACIÓN SPINERS PAISES/CIUDADES
        dataAdapterPaises.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPaises.setAdapter(dataAdapterPaises);
        dataAdapterCiudades.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCiudades.setAdapter(dataAdapterCiudades);
        //--------------------------------------------------------------------------------------------------------------------------------------

        /*
           SPINNER -> PAISES: Guardamos en un array list los paises que contengan usuarios y se mostrarán en la vista
         */
        //Obtenemos lista de paises
        getPaises();
        //Obtenemos LatLong currentUser
        getLatLongCurrentUser();
        //Establecemos un listener al seleccionar un país del spinner
        spinnerPaises.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Clears the cities first so the old country's cities are not shown while getCiudades
            // reads the new ones asynchronously.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On selecting a spinner item
                listaCiudades.clear();
                dataAdapterCiudades.notifyDataSetChanged();
                String paisSeleccionado = spinnerPaises.getItemAtPosition(position).toString();
                Log.e("XXX ", "PAIS SELECCIONADO: " + paisSeleccionado);
                //Si el país tiene ciudaddes las obtenemos
                getCiudades(paisSeleccionado);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        //----------------------------------------------------------------------------------------------------------------------------------

        /*
            SPINNER -> CIUDADES: Se obtienen las ciudades con usuarios a partir de saber el país seleccionado y se obtiene una lista de datos
         */

        spinnerCiudades.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                /*
                   Obtendremos los datos de los users resultantes con las siguientes 3 variables:
                   [string] sexo
                   [string] pais seleccionado spinner
                   [string] ciudad seleccionada spinner
                 */
                String paisSeleccionado = spinnerPaises.getSelectedItem().toString();
                // getCiudades always puts "----------" at position 0, so choosing that entry
                // starts no search and keeps the spinners visible. Only a real city runs the query
                // and hides the spinners.
                String ciudadSeleccionada = spinnerCiudades.getItemAtPosition(position).toString();

                //Si hay datos en los spinners
                if (!ciudadSeleccionada.equals("----------")) {
                    Log.e("XXX ", "FINAL PAIS " + spinnerPaises.getSelectedItem().toString() + " CIUDAD " + ciudadSeleccionada + " SEXO " + sexo);
                    //Obter los usuarios registrados al función del spinner seleccionado
                    getDatosUsuarios(paisSeleccionado, ciudadSeleccionada);
                    //Ocultamos los spinners
                    layoutSpinners.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Each button logs its analytics event before acting.
        btnDeshacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firebaseAnalytics.logEvent("BusqPersonalizadaRewind",null);
                rewindCard();
            }
        });

        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                firebaseAnalytics.logEvent("BusqPersonalizadaNext",null);
                swipeCard();
            }
        });

        btnVolverABuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqPersonalizadaVolverBuscar",null);
                volverABuscar();
            }
        });

        // Only shows the spinners again. Unlike volverABuscar, it neither rewinds a card nor hides
        // the back-to-search layout, and it logs the same event name as that button.
        btnReSearch.setOnClickListener(v -> {
            firebaseAnalytics.logEvent("BusqPersonalizadaVolverBuscar",null);
            layoutSpinners.setVisibility(View.VISIBLE);
        });

        return view;
    }

    /**
     * Swipes the top card through the manager's vertical setup. The button shrinks to 0.8 and
     * slides 56 dp over 300 ms, then returns over 100 ms.
     */
    private void swipeCard() {
        cardStackView.swipe();
        btnSiguiente.animate().scaleX(0.8f).scaleY(0.8f).translationX(
                pxFromDp(56)).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                btnSiguiente.animate().scaleX(1f).scaleY(1f).translationX(0).setDuration(100);
            }
        });
    }

    /**
     * Converts using the screen density. For example, 56 dp on a density of 2.0 gives 112 px.
     */
    public float pxFromDp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Rewinds one card. The rotation target is absolute, so resetting it to 0 at the end is what
     * lets the next press spin the button a full turn again rather than stay at -360.
     */
    private void rewindCard() {
        cardStackView.rewind();
        btnDeshacer.animate().scaleX(0.8f).scaleY(0.8f).rotation(-360).setDuration(300).withEndAction(new Runnable() {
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
     * Brings back the last swiped card. The spinners are shown and the back layout is hidden only
     * after both animation phases, 300 ms then 100 ms, have finished.
     */
    private void volverABuscar(){
        rewindCard();
        btnVolverABuscar.animate().scaleX(1.3f).scaleY(1.3f).rotation(-360).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                btnVolverABuscar.animate().scaleX(1f).scaleY(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnVolverABuscar.setRotation(0);
                        //Mostramos spinners
                        layoutSpinners.setVisibility(View.VISIBLE);
                        layoutVolverBuscar.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Shows up to 3 cards. A swipe counts once the drag passes 0.3 of the threshold distance,
     * tilts up to 20 degrees, and only vertical swipes and scrolling are allowed.
     */
    private void initCardStack() {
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
     * A persistent listener, so every change under "Paises" rebuilds the country list from the
     * child keys. If the node does not exist, the list keeps its previous contents.
     */
    private void getPaises() {
        paisesListener = rootPaises.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    // Clearing before re-adding stops repeated callbacks from duplicating
                    // countries.
                    listaPaises.clear();
                    dataAdapterPaises.notifyDataSetChanged();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        String paises = ds.getKey();
                        Log.e("PAISES_Z", paises);
                        listaPaises.add(paises);
                        dataAdapterPaises.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * The adapter stays null until a city is chosen, so both null checks are needed. Listening
     * stops in onStop and starts again here, so the cards are back when the user returns.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (adapter != null) {
            adapter.startListening();
        }
    }

    @Override
    public void onStop() {
        // Pairs with onStart, so the adapter only gets database updates while the fragment is
        // started.
        super.onStop();
        // Call stopListening method from onStop()
        //Dejar de escuchar cambios en el adaptador firebase
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * The listeners added in onCreateView end with its view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Both listener fields are set during onCreateView, which always runs before this.
        rootPaises.removeEventListener(paisesListener);
        rootRef.child("Usuarios").child(currentUserID).removeEventListener(usuarioListener);
    }

    /**
     * A one-time read of the chosen country's city keys. If the country node does not exist, the
     * list stays as the caller left it: empty.
     */
    private void getCiudades(String paisSeleccionado) {
        // === Agregamos los spinners con las ciudades que están disponibles según el país seleccionado ===
        rootPaises.child(paisSeleccionado).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    //LIMPIAMOS LISTA DE CIUDADES
                    listaCiudades.clear();
                    //AGREGAMOS ----------
                    dataAdapterCiudades.insert("----------", 0);
                    // The insert goes into the backing listaCiudades, which was just cleared, so
                    // the placeholder is always at index 0 before any city is added.
                    dataAdapterCiudades.notifyDataSetChanged();
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        String ciudades = ds.getKey();
                        Log.e("CIUDADES_Z " + "----------", ciudades);
                        listaCiudades.add(ciudades);
                        dataAdapterCiudades.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * All fields used by onCreateView are set here. Reading the user id assumes a signed-in user.
     */
    private void init(View view) {
        //ANALYTICS
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // The session length value comes from MainV2Activity, so every screen shares one setting.
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);

        //ARRAY LISTS
        listaPaises = new ArrayList<>();
        listaCiudades = new ArrayList<>();

        //PREFERENCIAS DE SEXO
        prefSexo = getActivity().getSharedPreferences("interesesGenero_prefs", Context.MODE_PRIVATE);

        //FIREBASE REFERENCES
        auth = FirebaseAuth.getInstance();
        // This id is used both to read the user's own coordinates and to spot the user's own card
        // among the results.
        currentUserID = auth.getCurrentUser().getUid();
        rootPaises = FirebaseDatabase.getInstance().getReference().child("Paises");
        rootRef = FirebaseDatabase.getInstance().getReference();

        //VISTAS
        layoutSpinners = view.findViewById(R.id.layoutSpinnersBusquedaPersonalizada);
        layoutCardVBtns = view.findViewById(R.id.layoutCardBtnsFloatingBusquedaPersonalizada);
        btnReSearch = view.findViewById(R.id.btnBusquedaPersonalizadaVolverABuscar);
        btnDeshacer = view.findViewById(R.id.btnBusquedaPersonalizadaDESHACER);
        btnSiguiente = view.findViewById(R.id.btnBusquedaPersonalizadaSIGUIENTE);
        btnVolverABuscar = view.findViewById(R.id.btnVolverBuscarMiCiudad);
        loadingScreen = view.findViewById(R.id.loadingScreenBusquedaPersonalizada);
        layoutVolverBuscar = view.findViewById(R.id.volverBusquedaPersonalizada);

        //SPINNERS
        spinnerPaises = view.findViewById(R.id.spinnerBusquedaPersPaises);
        spinnerCiudades = view.findViewById(R.id.spinnerBusquedaPersCiudades);
        // The lists must exist before these adapters wrap them, which is why they are created
        // above.
        dataAdapterPaises = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, listaPaises);
        dataAdapterCiudades = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, listaCiudades);

        //CARDSTACKS
        manager = new CardStackLayoutManager(getActivity(), this);
        // The manager was created with this fragment as its CardStackListener, so the swipe
        // callbacks below arrive here.
        cardStackView = view.findViewById(R.id.card_stack_viewBusquedaPersonalizada);

    }

    /*
      SWIPES METHODS
     */
    @Override
    public void onCardDragging(Direction direction, float ratio) {
        // The ratio is how far the card has been dragged towards a swipe, as reported by the
        // library.
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    @Override
    public void onCardSwiped(Direction direction) {
        // After the last card goes, the top position equals the item count. For example, with 5
        // results, the fifth swipe makes the top position 5, and the back-to-search layout
        // appears.
        Log.d("CardStackView", "onCardSwiped: p = " + manager.getTopPosition() + ", d = " + direction);
        //VERIFICAR LA POSICION DEL TOP Y NO RESULTDOS DE LOS USERS
        if (manager.getTopPosition() == adapter.getItemCount()) {
            layoutVolverBuscar.setVisibility(View.VISIBLE);
        } else {
            layoutVolverBuscar.setVisibility(View.GONE);
        }
        // No direction triggers any action. Every swipe is handled only by the visibility check
        // above.
        switch (direction) {
            case Right:
                break;
            case Top:
                break;
            case Left:
                break;
            case Bottom:
                break;
        }
    }

    @Override
    public void onCardRewound() {
        Log.d("CardStackView", "onCardRewound: " + manager.getTopPosition());
    }

    @Override
    public void onCardCanceled() {
        Log.d("CardStackView", "onCardCanceled:" + manager.getTopPosition());
    }

    /**
     * A persistent listener, so the coordinates follow changes to the user's node. Both are stored
     * as strings and parsed to doubles at bind time.
     */
    private void getLatLongCurrentUser() {
        usuarioListener = rootRef.child("Usuarios").child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // A missing "latitud" or "longitud" child gives a null value. The
                        // exception is caught, so any field not reached keeps its earlier value.
                        latCurrentUser = dataSnapshot.child("latitud").getValue().toString();
                        longCurrentUser = dataSnapshot.child("longitud").getValue().toString();
                    } catch (NullPointerException e) {
                        e.getStackTrace();
                        e.getMessage();
                    }
                } else {
                    // With no node for the user there are no coordinates to wait for, so the
                    // loading screen is hidden here.
                    LoadingScreen.hideScreen(loadingScreen);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Builds and starts a new adapter over Paises/country/city/gender. Each child is mapped to
     * PersonaBusqueda, and each child's key is the person's id.
     */
    private void getDatosUsuarios(String paisSeleccionado, String ciudadSeleccionada) {
        FirebaseRecyclerOptions<PersonaBusqueda> options;
        //--------------------------------------------------------------------------------------------------------------------------------------
        //RECYCLERVIEW RESULTADOS BUSQUEDAS: FIREBASE UI ADAPTER
        options =
                new FirebaseRecyclerOptions.Builder<PersonaBusqueda>()
                        .setQuery(rootPaises.child(paisSeleccionado).child(ciudadSeleccionada).child(sexo), PersonaBusqueda.class)
                        .build();
        // The adapter of an earlier search stops listening before it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<PersonaBusqueda, BusquedaPersonalizadaViewHolder>(options) {

            @NonNull
            @Override
            public BusquedaPersonalizadaViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                // Every card uses the item_card_stack layout and is wrapped in the static holder
                // below.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_stack, parent, false);
                return new BusquedaPersonalizadaViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull BusquedaPersonalizadaViewHolder holder, int position, @NonNull PersonaBusqueda model) {
                //OBTENER ID DE LOS USUARIOS QUE APARECEN COMO RESULTADO DE LA BÚSQUEDA
                String idUsuarioAVisitar = getRef(holder.getAdapterPosition()).getKey();
                // The key of the snapshot at this position is the person's id, and it is compared
                // with the current user's id below.
                Log.e("ID:", currentUserID + " / " + idUsuarioAVisitar);
                TextView nombreEdad = holder.nombreEdad;
                TextView distancia = holder.distancia;
                ImageButton btnChat = holder.btnChat;
                ImageView imgUser = holder.imgUser;
                LinearLayout layoutUbicacion = holder.layoutUbicacionCardStack;
                LinearLayout layoutBottom = holder.layoutBottom;

                //EDAD DEL USUARIO
                String fechaNacimiento = model.getFecha_nacimiento();
                // The birth date must have at least three "-"-separated numeric parts, read as
                // day, month and year (e.g. "15-4-1990"). Fewer parts or non-numeric text throws
                // while binding.
                String[] separandoFecha = fechaNacimiento.split("-");
                // For example, "15-4-1990" gives day 15, month 4 and year 1990, which
                // getEdadUsuario turns into an age.
                int anioNacimiento = Integer.parseInt(separandoFecha[2]);
                int mesNacimiento = Integer.parseInt(separandoFecha[1]);
                int diaNacimiento = Integer.parseInt(separandoFecha[0]);
                int edad = getEdadUsuario(diaNacimiento, mesNacimiento, anioNacimiento);

                // The stored "NO_IMG" value loads the default profile drawable. Any other value is
                // loaded as an image source, with the same drawable shown on error.
                String img = model.getImagen();
                if (img.equals("NO_IMG")) {
                    Glide.with(getContext())
                            .load(R.drawable.no_img_perfil)
                            .into(imgUser);
                } else {
                    Glide.with(getContext())
                            .load(img)
                            .apply(new RequestOptions().error(R.drawable.no_img_perfil))
                            .into(imgUser);
                }
                //SI EL ID DEL USUARIO A VISITAR ES IGUAL AL DEL USUARIO ACTUAL, SE OCULTA LA VISTA
                if (currentUserID.equals(idUsuarioAVisitar)) {
                    // The current user's own card is dimmed and stripped of name, location, bottom
                    // bar and chat button. Its listeners are replaced with logging ones so that a
                    // recycled holder does not keep another person's click actions.
                    nombreEdad.setVisibility(View.GONE);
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
                    // Without the current user's own coordinates (missing, or not loaded yet) the
                    // card hides the distance and the profile gets none.
                    boolean conCoordenadas = latCurrentUser != null && longCurrentUser != null;
                    // Every view is reset here because this holder may last have shown the current
                    // user's dimmed card.
                    nombreEdad.setVisibility(View.VISIBLE);
                    layoutUbicacion.setVisibility(conCoordenadas ? View.VISIBLE : View.GONE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnChat.setVisibility(View.VISIBLE);
                    imgUser.setAlpha(1f);
                    //OBTENER LAT LONG PARA CALCULAR DISTANCIA
                    Log.e("XXX" + (holder.getAdapterPosition()), "LAT LONG: " + model.getLatitud() + "/" + model.getLongitud());
                    //NOMBRE DE LOS USUARIOS
                    String nombreUsu = model.getAlias();
                    // ESTABLECEMOS NOMBRE Y EDAD
                    nombreEdad.setText(nombreUsu + ", " + edad);
                    //CALCULAR LA DISTANCIA A LA QUE ESTÁN LOS USUARIOS RESPECTO AL USUARIO ACTUAL
                    final float[] KM_DIST_ENTRE_USUARIOS = new float[1];
                    // distanceBetween writes the distance in metres into the first element of the
                    // one-slot array. Without coordinates it stays 0.
                    if (conCoordenadas) {
                        Location.distanceBetween(Double.valueOf(latCurrentUser), Double.valueOf(longCurrentUser),
                                Double.valueOf(model.getLatitud()), Double.valueOf(model.getLongitud()), KM_DIST_ENTRE_USUARIOS);
                    }
                    Log.e("XXX KM DIST: ", LocationDistance.formatDist(KM_DIST_ENTRE_USUARIOS[0]));
                    //DISTANCIA DEL USUARIO A MOSTRAR COMO STRING
                    String kmDistUser = conCoordenadas ? LocationDistance.formatDist(KM_DIST_ENTRE_USUARIOS[0]) : null;
                    //DISTANCIA A LA QUE SE ECUENTRAN AMBOS USUARIOS
                    distancia.setText("a unos " + kmDistUser);
                    //CLIC EN BTN CHAT
                    btnChat.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseAnalytics.logEvent("BusqPersonalizadaChatear",null);
                            // Opens the chat with this person's id, alias and image, using values
                            // captured when the card was bound.
                            startActivity(new Intent(getContext(), ChatActivity.class)
                                    .putExtra("FRINED_USER_ID", idUsuarioAVisitar)
                                    .putExtra("FRINED_USER_NOMBRE", nombreUsu)
                                    .putExtra("FRINED_USER_IMG", img));
                        }
                    });

                    //CLIC EN CONTACTO DE LA LISTA
                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            firebaseAnalytics.logEvent("BusqPersonalizadaVerPerfilUsu",null);
                            // The position is read at click time, so it matches the holder's place
                            // in the adapter when tapped, not when bound.
                            int posicion = holder.getAdapterPosition(); //POSICION DEL ITEM EN EL QUE SE HACE CLIC
                            String idFriendUserCLICK = getRef(posicion).getKey();
                            // Start intent
                            Intent profileIntent = new Intent(getContext(), ProfileToVisitActivity.class);
                            // The profile screen gets the id, image, formatted distance, alias and
                            // age as a string.
                            profileIntent.putExtra("FRINED_USER_ID", idFriendUserCLICK);
                            profileIntent.putExtra("FRINED_USER_IMG", img);
                            profileIntent.putExtra("FRINED_USER_DISTANCIA", kmDistUser);
                            profileIntent.putExtra("FRINED_USER_NOMBRE", nombreUsu);
                            profileIntent.putExtra("FRINED_USER_EDAD",String.valueOf(edad));
                            startActivity(profileIntent);
                        }
                    });
                }
                // Runs after every bind, so the first card shown hides the loading screen.
                LoadingScreen.hideScreen(loadingScreen);
            }

            // Runs after each data load or change, with the same check as onCardSwiped. An empty
            // result gives top position 0 and item count 0, so the back-to-search layout shows at
            // once.
            @Override
            public void onDataChanged() {
                super.onDataChanged();
                if (manager.getTopPosition() == adapter.getItemCount()) {
                    layoutVolverBuscar.setVisibility(View.VISIBLE);
                } else {
                    layoutVolverBuscar.setVisibility(View.GONE);
                }

            }
        };
        // The adapter is attached before it starts listening, so the first results fill the card
        // stack directly.
        cardStackView.setAdapter(adapter);
        adapter.startListening();
        //--------------------------------------------------------------------------------------------------------------------------------------
    }

    //MÉTODO PARA  OBTENER LA EDAD DE LOS USUARIOS A PARTIR DE LA FECHA DE NACIMIENTO
    private int getEdadUsuario(int dia, int mes, int anio) {
        // calculo la fecha de hoy
        Calendar calendar = Calendar.getInstance();
        // The age is the difference in years, minus one if today's day of year comes before the
        // birthday's day in this year. For example, on 10 March with a birth date of 15-4-1990 in
        // 2024, 2024 - 1990 = 34, and 15 April is still ahead, so the age is 33.
        Calendar fechaNacUsuario = Calendar.getInstance();
        // Establecemos la fecha recibida
        fechaNacUsuario.set(anio, mes - 1, dia);
        // Calculamos la diferencia entre años
        int edad = calendar.get(Calendar.YEAR) - fechaNacUsuario.get(Calendar.YEAR);

        // The days of the year are compared within this same year, so leap years do not shift them.
        fechaNacUsuario.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        // Si todavía no se ha alcanzado el día del año de su nacimiento,
        // entonces no ha cumplido años

        if (calendar.get(Calendar.DAY_OF_YEAR) < fechaNacUsuario.get(Calendar.DAY_OF_YEAR)) {
            // The age is lowered only when the birthday has not yet come this year. On the
            // birthday itself the days of year are equal and the full difference is kept.
            edad--;
        }
        return edad;
    }

    /*
         R E C Y C L E R V I E W   H O L D E R
     */
    public static class BusquedaPersonalizadaViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder and reused each time the adapter binds a new person
         * into it.
         */
        private ImageView imgUser;
        private ImageButton btnChat;
        private TextView nombreEdad;
        private TextView distancia;
        private LinearLayout layoutBottom;
        private LinearLayout layoutUbicacionCardStack;

        /**
         * Every id must exist in the item_card_stack layout, because the bind code uses each view
         * without a null check.
         */
        BusquedaPersonalizadaViewHolder(View itemView) {
            super(itemView);
            imgUser = itemView.findViewById(R.id.imgBuscarPersIMG);
            btnChat = itemView.findViewById(R.id.btnBusquedaMiCiudadCHATEAR);
            nombreEdad = itemView.findViewById(R.id.item_name);
            distancia = itemView.findViewById(R.id.item_city);
            layoutBottom = itemView.findViewById(R.id.layoutBottom);
            layoutUbicacionCardStack = itemView.findViewById(R.id.layoutUbicacionCardStack);
        }
    }
}
