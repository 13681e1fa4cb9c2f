/*
 * Shows a vertically swiped stack of cards with other users found in the same city as the device,
 * filtered by a preferred gender read from shared preferences. On view creation it reads the
 * signed-in user's stored latitude and longitude from the Usuarios node, then checks location
 * permission and settings and starts fused location updates. Each location fix is reverse geocoded
 * to a country and city, which select the Paises/<country>/<city>/<gender> node that feeds a
 * FirebaseRecyclerAdapter. Each card shows the person's alias, age from a day-month-year birth
 * date, photo and distance from the stored coordinates, not the live fix, and opens a chat or
 * profile screen. Undo, next and search-again buttons drive the stack with short animations, and a
 * search-again panel appears once the top position reaches the item count.
 */
package bridavo.com.bridavo.vista.buscar;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.PersonaBusqueda;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.util.LocationDistance;
import bridavo.com.bridavo.vista.chat.ChatActivity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;
import bridavo.com.bridavo.vista.main.MainV2Activity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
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

import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Implements CardStackListener so the layout manager created in init reports card events back to
 * this fragment; onCardSwiped toggles the search-again panel while the drag, rewind and cancel
 * callbacks only log.
 */
public class BuscarTiempoRealFragment extends Fragment implements CardStackListener {

    /**
     * Replaced on every call to getDatosUsuarios; stays null until the first location fix yields
     * both a country and a city, which is why onStop checks it.
     */
    private FirebaseRecyclerAdapter<PersonaBusqueda, BusquedaTiempoRealViewHolder> adapter;
    /**
     * Created in init with this fragment as listener and configured in initCardStack; its top
     * position is the index of the card now on top, compared with the adapter's item count to
     * detect an exhausted stack.
     */
    private CardStackLayoutManager manager;
    private FirebaseAnalytics firebaseAnalytics;

    private SharedPreferences prefSexo;
    /**
     * Gender key that forms the last segment of the search path; read in onCreateView, defaulting
     * to Mujer when sexo_id was never saved.
     */
    private String sexo;
    private DatabaseReference rootPaises;
    private DatabaseReference rootRef;
    private FirebaseAuth auth;
    /**
     * Kept so onDestroyView can detach the same listener that getLatLongCurrentUser attached.
     */
    private ValueEventListener usuarioListener;

    private TextView txtLocation;
    private LinearLayout layoutTxtLocation;

    private CardStackView cardStackView;
    private FloatingActionButton btnDeshacer;
    private FloatingActionButton btnSiguiente;
    private ImageButton btnVolverABuscar;
    private View layoutVolverBuscar;
    private View loadingScreen;

    private String currentUserID;
    /**
     * Stored coordinates of the current user as text; set before checkLocationPermission runs, so
     * they exist before any adapter can bind cards against them.
     */
    private String latCurrentUser;
    private String longCurrentUser;

    //Location - Geocoder
    private List<Address> addresses;
    private Geocoder geocoder;
    /**
     * Both stay empty until a fix is geocoded; getDatosUsuarios runs only when both are non-empty.
     */
    private String city = "";
    private String country = "";

    /**
     * 10000 ms is 10 s between requested updates; the fastest interval below is 3600000 ms, one
     * hour.
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 10000;
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = 3600000L;
    /**
     * Passed to startResolutionForResult on the activity, so the outcome of the settings dialog is
     * delivered to the activity rather than this fragment.
     */
    private static final int REQUEST_CHECK_SETTINGS = 100;
    /**
     * Matched in onRequestPermissionsResult to recognise the fine location request.
     */
    private static final int LOCATION_REQUEST_CODE = 5;
    private static final String TAG = "XXX LOCATION";
    private FusedLocationProviderClient mFusedLocationClient;
    private SettingsClient mSettingsClient;
    private LocationRequest mLocationRequest;
    private LocationSettingsRequest mLocationSettingsRequest;
    private LocationCallback mLocationCallback;
    private Location mCurrentLocation;
    /**
     * Boxed Boolean, so init must set it before onResume or onPause unboxes it; once true it stays
     * true, since stopLocationUpdates does not clear it.
     */
    private Boolean mRequestingLocationUpdates;
    /**
     * Time text of the latest fix, read only by the log in updateLocationUI.
     */
    private String mLastUpdateTime;


    public BuscarTiempoRealFragment() {}

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buscar_tiempo_real, container, false);

        // init must run first: it creates the preferences, layout manager and views that the next
        // lines use.
        init(view);

        sexo = prefSexo.getString("sexo_id", "Mujer");
        initCardStack();
        cardStackView.setLayoutManager(manager);

        // Starts the chain: user record, then permission, then location updates, then geocoding
        // and finally the card query.
        getLatLongCurrentUser();

        //Click LISTENERS botones CardStack
        btnDeshacer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqTiempoRealRewind", null);
                rewindCard();
            }
        });
        btnSiguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqTiempoRealNext", null);
                swipeCard();
            }
        });
        btnVolverABuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                firebaseAnalytics.logEvent("BusqTiempoRealVolverBuscar", null);

                volverABuscar();
            }
        });

        return view;
    }

    /**
     * Swipes the top card in code, which reaches onCardSwiped like a drag; the next button slides
     * right by 56 dp while shrinking to 80% over 300 ms, then returns in 100 ms.
     */
    private void swipeCard() {
        cardStackView.swipe();
        btnSiguiente.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .translationX(pxFromDp(56f))
                .setDuration(300L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnSiguiente.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .translationX(0f)
                                .setDuration(100L);
                    }
                });
    }

    /**
     * Converts dp to pixels with the display density; for example 56 dp at density 2.0 gives 112
     * px.
     */
    public float pxFromDp(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }

    /**
     * Brings back the last swiped card and spins the undo button one full turn while it shrinks to
     * 80% and regrows.
     */
    private void rewindCard() {
        cardStackView.rewind();
        btnDeshacer.animate()
                .scaleX(0.8f)
                .scaleY(0.8f)
                .rotation(-360f)
                .setDuration(300L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnDeshacer.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100L)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Resetting from -360 to 0 looks the same on screen but
                                        // lets the next rotation(-360f) animate a full turn again;
                                        // left at -360 the next call would have nothing to
                                        // animate.
                                        btnDeshacer.setRotation(0);
                                    }
                                });
                    }
                });



    }

    /**
     * Rewinds just one card, so on an exhausted stack the last card returns to the top; the panel
     * is hidden only when the button animation ends.
     */
    private void volverABuscar() {
        rewindCard();
        btnVolverABuscar.animate()
                .scaleX(1.3f)
                .scaleY(1.3f)
                .rotation(-360f)
                .setDuration(300L)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        btnVolverABuscar.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(100L)
                                .withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        btnVolverABuscar.setRotation(0);
                                        layoutVolverBuscar.setVisibility(View.GONE);
                                    }
                                });
                    }
                });
    }

    private void initCardStack() {
        // Three cards stay visible, a drag past the 0.3 swipe threshold counts as a swipe with up
        // to 20 degrees of tilt, and only vertical swipes and scrolling are enabled.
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
     * Only builds objects and finds views; no database listener, query or location request starts
     * here.
     */
    private void init(View view) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        firebaseAnalytics.setMinimumSessionDuration(MainV2Activity.MIN_SESSION_DURATION);

        prefSexo = getActivity().getSharedPreferences("interesesGenero_prefs", Context.MODE_PRIVATE);
        auth = FirebaseAuth.getInstance();
        // Assumes a signed-in user: with none, getCurrentUser() returns null and this line throws.
        currentUserID = auth.getCurrentUser().getUid();
        rootPaises = FirebaseDatabase.getInstance().getReference().child("Paises");
        rootRef = FirebaseDatabase.getInstance().getReference();

        layoutTxtLocation = view.findViewById(R.id.layoutTxtLocation);
        txtLocation = view.findViewById(R.id.txtLocation);

        btnDeshacer = view.findViewById(R.id.btnBusquedaTiempoRealDESHACER);
        btnSiguiente = view.findViewById(R.id.btnBusquedaTiempoRealSIGUIENTE);
        btnVolverABuscar = view.findViewById(R.id.btnVolverBuscarMiCiudad);

        loadingScreen = view.findViewById(R.id.loadingScreenBusquedaTiempoReal);
        layoutVolverBuscar = view.findViewById(R.id.volverBusquedaTiempoReal);

        manager = new CardStackLayoutManager(getActivity(), this);
        cardStackView = view.findViewById(R.id.card_stack_viewBusquedaTiempoReal);

        //Location - GPS
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        mSettingsClient = LocationServices.getSettingsClient(getActivity());
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // The newest location in the batch is kept; every fix, even in the same city, runs
                // updateLocationUI and so rebuilds the card query.
                mCurrentLocation = locationResult.getLastLocation();
                mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
                updateLocationUI();
            }
        };

        mRequestingLocationUpdates = false;

        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        // The settings request lists the location request, so checkLocationSettings in
        // startLocationUpdates can tell whether device settings can serve high accuracy updates.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        mLocationSettingsRequest = builder.build();
    }

    @Override
    public void onCardDragging(Direction direction, float ratio) {
        Log.d("CardStackView", "onCardDragging: d = " + direction.name() + ", r = " + ratio);
    }

    @Override
    public void onCardSwiped(Direction direction) {
        Log.d("CardStackView", "onCardSwiped: p = " + manager.getTopPosition() + ", d = " + direction);

        // A stack of five cards reports top position 5 after the fifth swipe, equal to the item
        // count, so the search-again panel shows; any earlier swipe hides it.
        if (manager.getTopPosition() == adapter.getItemCount()) {
            layoutVolverBuscar.setVisibility(View.VISIBLE);
        } else {
            layoutVolverBuscar.setVisibility(View.GONE);
        }

        switch (direction) {
            default:
                return;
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

    @Override
    public void onStop() {
        super.onStop();
        // Null until the first geocoded city builds an adapter.
        if (adapter != null) {
            adapter.stopListening();
        }
    }

    /**
     * The loading screen stays up until a card binds, the location is geocoded, or the user record
     * turns out to be missing, incomplete or unreadable.
     */
    private void getLatLongCurrentUser() {
        loadingScreen.setVisibility(View.VISIBLE);
        // This listener stays attached until onDestroyView, so each change to the user's record
        // runs the permission check and location start again.
        usuarioListener = rootRef.child("Usuarios").child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {
                    try {
                        // Coordinates are kept as strings and parsed with Double.valueOf when
                        // cards bind, so they must hold numeric text. A missing child throws here,
                        // which skips checkLocationPermission() and hides the loading screen.
                        latCurrentUser = dataSnapshot.child("latitud").getValue().toString();

                        longCurrentUser = dataSnapshot.child("longitud").getValue().toString();

                        checkLocationPermission();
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
                LoadingScreen.hideScreen(loadingScreen);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the user-record listener so later record changes no longer restart the
        // permission and location steps once the view is gone.
        rootRef.child("Usuarios").child(currentUserID).removeEventListener(usuarioListener);
    }

    /**
     * Builds a live query on Paises/<pais>/<ciudad>/<sexo>; for España, Madrid and Mujer it reads
     * Paises/España/Madrid/Mujer, whose child keys are used as user ids.
     */
    private void getDatosUsuarios(String pais, String ciudad) {
        FirebaseRecyclerOptions<PersonaBusqueda> options = new FirebaseRecyclerOptions.Builder<PersonaBusqueda>()
                .setQuery(rootPaises.child(pais).child(ciudad).child(sexo), PersonaBusqueda.class)
                .build();

        // The adapter of an earlier fix or resume stops listening before it is replaced.
        if (adapter != null) {
            adapter.stopListening();
        }
        adapter = new FirebaseRecyclerAdapter<PersonaBusqueda, BusquedaTiempoRealViewHolder>(options) {
            @NonNull
            @Override
            public BusquedaTiempoRealViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card_stack_tiempo_real, parent, false);
                return new BusquedaTiempoRealViewHolder(view);
            }

            @Override
            protected void onBindViewHolder(@NonNull final BusquedaTiempoRealViewHolder busquedaTiempoRealViewHolder, final int position, @NonNull PersonaBusqueda personaBusqueda) {
                //RecyclerView show users on SEARCHING
                final String idUsuarioAVisitar = getRef(busquedaTiempoRealViewHolder.getAdapterPosition()).getKey();
                Log.e("ID:", currentUserID + " / " + idUsuarioAVisitar);

                final TextView nombre = busquedaTiempoRealViewHolder.nombreEdad;
                final TextView distancia = busquedaTiempoRealViewHolder.distancia;
                ImageButton btnChatear = busquedaTiempoRealViewHolder.btnChat;
                ImageView imagen = busquedaTiempoRealViewHolder.imgUser;
                LinearLayout layoutUbicacion = busquedaTiempoRealViewHolder.layoutUbicacionCardStack;
                LinearLayout layoutBottom = busquedaTiempoRealViewHolder.layoutBottom;

                //Obtener edad de usuario
                String strFechaNac = personaBusqueda.getFecha_nacimiento();
                // Birth dates must be day-month-year joined by hyphens; 07-03-1995 gives day 7,
                // month 3, year 1995, while any other shape throws during binding.
                String[] strArrayFechaNac = strFechaNac.split("-");

                int diaBD = Integer.parseInt(strArrayFechaNac[0]);
                int mesBD = Integer.parseInt(strArrayFechaNac[1]);
                int anioBD = Integer.parseInt(strArrayFechaNac[2]);

                final int edadUsuario = getEdadUsuario(diaBD, mesBD, anioBD);

                final String img = personaBusqueda.getImagen();
                // NO_IMG marks a user without a photo, who gets the placeholder drawable; a URL
                // that fails to load falls back to the same drawable.
                if (img.equals("NO_IMG")) {
                    Glide.with(getContext()).load(R.drawable.no_img_perfil).into(imagen);
                } else {
                    Glide.with(getContext())
                            .load(img)
                            .apply(new RequestOptions().error(R.drawable.no_img_perfil))
                            .into(imagen);
                }

                // The current user can appear in their own city's list; that card is dimmed to 0.7
                // alpha with its details and chat button hidden.
                if (currentUserID.equals(idUsuarioAVisitar)) {
                    nombre.setVisibility(View.GONE);
                    layoutUbicacion.setVisibility(View.GONE);
                    layoutBottom.setVisibility(View.GONE);
                    btnChatear.setVisibility(View.GONE);
                    imagen.setAlpha(0.7f);

                    // Holders are recycled, so listeners left by another person's card are
                    // replaced with ones that only log.
                    btnChatear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("CARD:", "clic chat");
                        }
                    });
                    busquedaTiempoRealViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Log.e("CARD:", "clic item");
                        }
                    });
                } else {
                    // Every view hidden in the own-user branch is shown again and alpha reset,
                    // since a recycled holder may last have shown the own card.
                    nombre.setVisibility(View.VISIBLE);
                    layoutUbicacion.setVisibility(View.VISIBLE);
                    layoutBottom.setVisibility(View.VISIBLE);
                    btnChatear.setVisibility(View.VISIBLE);
                    imagen.setAlpha(1f);

                    Log.e("XXX" + busquedaTiempoRealViewHolder.getAdapterPosition(), "LAT LONG: " + personaBusqueda.getLatitud() + "/" + personaBusqueda.getLongitud());

                    final String alias = personaBusqueda.getAlias();
                    nombre.setText(alias + ", " + edadUsuario);

                    float[] result = new float[1];
                    // distanceBetween writes the distance in metres into result[0]; Double.valueOf
                    // needs numeric text in both the stored coordinates and the person's, or
                    // binding throws.
                    Location.distanceBetween( Double.valueOf(latCurrentUser), Double.valueOf(longCurrentUser), Double.valueOf(personaBusqueda.getLatitud()), Double.valueOf(personaBusqueda.getLongitud()), result);

                    Log.e("XXX KM DIST: ", LocationDistance.formatDist(result[0]));

                    final String dist = LocationDistance.formatDist(result[0]);
                    distancia.setText("a unos " + dist);

                    btnChatear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseAnalytics.logEvent("BusqTiempoRealChatear", null);

                            // The chat screen receives the visited user's id, alias and image
                            // under the FRINED_USER_ keys.
                            startActivity(new Intent(getContext(), ChatActivity.class).putExtra("FRINED_USER_ID", idUsuarioAVisitar).putExtra("FRINED_USER_NOMBRE", alias).putExtra("FRINED_USER_IMG", img));
                        }
                    });
                    busquedaTiempoRealViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            firebaseAnalytics.logEvent("BusqTiempoRealVerPerfilUsu", null);

                            // The position is read again at click time, as the holder may have
                            // moved since it was bound.
                            int position = busquedaTiempoRealViewHolder.getAdapterPosition();
                            String userID = getRef(position).getKey();
                            Intent intent = new Intent(getContext(), ProfileToVisitActivity.class);
                            intent.putExtra("FRINED_USER_ID", userID);
                            intent.putExtra("FRINED_USER_IMG", img);
                            intent.putExtra("FRINED_USER_DISTANCIA", dist);
                            intent.putExtra("FRINED_USER_NOMBRE", alias);
                            intent.putExtra("FRINED_USER_EDAD", String.valueOf(edadUsuario));
                            startActivity(intent);
                        }
                    });
                }

                // Each bind hides the loading screen, so it goes away as soon as the first card
                // shows.
                LoadingScreen.hideScreen(loadingScreen);

            }

            @Override
            public void onDataChanged() {
                super.onDataChanged();

                // Runs after each data change: an empty city list gives item count 0 and top
                // position 0, so the search-again panel shows at once.
                if (manager.getTopPosition() == adapter.getItemCount()) {
                    layoutVolverBuscar.setVisibility(View.VISIBLE);
                } else {
                    layoutVolverBuscar.setVisibility(View.GONE);
                }
            }
        };

        cardStackView.setAdapter(adapter);
        adapter.startListening();
    }

    /**
     * Looks up the card's views once per inflated item so onBindViewHolder can fill them directly;
     * the enclosing fragment reads its private fields.
     */
    public static class BusquedaTiempoRealViewHolder extends RecyclerView.ViewHolder {
        private ImageView imgUser;
        private ImageButton btnChat;
        private TextView nombreEdad;
        private TextView distancia;
        private LinearLayout layoutUbicacionCardStack;
        private LinearLayout layoutBottom;

        BusquedaTiempoRealViewHolder(View itemView) {
            super(itemView);
            imgUser = itemView.findViewById(R.id.imgBuscarPersIMG);
            btnChat = itemView.findViewById(R.id.btnBusquedaMiCiudadCHATEAR);
            nombreEdad = itemView.findViewById(R.id.item_name);
            distancia = itemView.findViewById(R.id.item_city);

            layoutBottom = itemView.findViewById(R.id.layoutBottom);
            layoutUbicacionCardStack = itemView.findViewById(R.id.layoutUbicacionCardStack);
        }
    }

    /**
     * Counts whole years; the month is 1-based and shifted to Calendar's 0-based month. Born 15
     * August 1990, on 10 March 2024: 2024 - 1990 = 34, the birthday moved to 2024 is day 228 and
     * today is day 70, so 70 < 228 gives 33.
     */
    private int getEdadUsuario(int diaBD, int mesBD, int anioBD) {
        Calendar fechaBD = Calendar.getInstance();
        Calendar fechaHoy = Calendar.getInstance();
        fechaBD.set(anioBD, mesBD - 1, diaBD);
        int hoyAnio = fechaHoy.get(Calendar.YEAR);
        int bdAnio = fechaBD.get(Calendar.YEAR);
        int anios = hoyAnio - bdAnio;
        // The days of the year are compared within this same year, so leap years do not shift them.
        fechaBD.set(Calendar.YEAR, hoyAnio);
        if (fechaHoy.get(Calendar.DAY_OF_YEAR) < fechaBD.get(Calendar.DAY_OF_YEAR)) {
            anios--;
        }
        return anios;
    }

    //Location
    public boolean checkLocationPermission() {
        // With permission granted it starts updates and returns true; otherwise it asks for fine
        // location, first through the explanatory dialog when a rationale should be shown, and
        // returns false while the answer is pending for onRequestPermissionsResult.
        int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                mostrarDialogoPermisosLocation();
            } else {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
            return false;
        }
        startLocationUpdates();
        return true;
    }

    /**
     * Shows the custom explanation dialog; only its button goes on to the system permission
     * request.
     */
    private void mostrarDialogoPermisosLocation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final View view = getLayoutInflater().inflate(R.layout.custom_dialog_location, null);
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        // A transparent window background leaves only the custom layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        Button vale = view.findViewById(R.id.btnDialogLocationVale);
        vale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
            }
        });

        dialog.show();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Updates stop while paused; onResume starts them again if they were started before and
        // permission still holds.
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRequestingLocationUpdates) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // When the new fix geocodes to both names, updateLocationUI builds a fresh, listening
        // adapter, replacing the one onStop stopped.
        if (mRequestingLocationUpdates && checkPermissions()) {
            startLocationUpdates();
        }
        // With a fix kept from before, this refreshes the label and rebuilds the adapter at once;
        // with none it does nothing.
        updateLocationUI();
    }

    /**
     * Same check as checkLocationPermission but with no request or dialog, for use in onResume.
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

        return permissionState == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes this fragment's callback from the fused client; the completion listener does
     * nothing.
     */
    public void stopLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {

                    }
                });
    }

    private void startLocationUpdates() {
        // The flag is set before the settings check, so onPause and onResume treat updates as
        // started even when the check fails.
        mRequestingLocationUpdates = true;
        mSettingsClient.checkLocationSettings(mLocationSettingsRequest)
                .addOnSuccessListener(getActivity(), new OnSuccessListener<LocationSettingsResponse>() {
                    @SuppressLint("MissingPermission")
                    @Override
                    public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                        Log.i(TAG, "All location settings are satisfied.");
                        // Fixes arrive on the looper of the calling thread; this success listener
                        // runs on the main thread, so updateLocationUI touches views there.
                        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.myLooper());
                        updateLocationUI();
                    }
                })
                .addOnFailureListener(getActivity(), new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // The status code of the ApiException chooses how the settings failure is
                        // handled.
                        int statusCode = ((ApiException) e).getStatusCode();
                        switch (statusCode) {
                            // Shows the system dialog that asks to turn on location, under request
                            // code 100.
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                Log.i(TAG, "Location settings are not satisfied. Attempting to upgrade location settings ");
                                try {
                                    ResolvableApiException rae = (ResolvableApiException) e;
                                    rae.startResolutionForResult(getActivity(), REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException sie) {
                                    Log.i(TAG, "PendingIntent unable to execute request.");
                                }
                                break;
                            // Settings that cannot be changed from within the app are only logged.
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                String errorMessage = "Location settings are inadequate, and cannot be fixed here. Fix in Settings.";
                                Log.e(TAG, errorMessage);
                        }
                        // Runs on every failure path; with no earlier fix mCurrentLocation is null
                        // and nothing changes.
                        updateLocationUI();
                    }
                });
    }

    /**
     * Turns the latest fix into country and city names with the platform Geocoder, asking for at
     * most one address, and starts the card query once both are known.
     */
    private void updateLocationUI() {
        if (mCurrentLocation != null) {
            try {
                geocoder = new Geocoder(getContext(), Locale.getDefault());
                addresses = geocoder.getFromLocation(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude(), 1);

                // No address, or one without a locality or country name, leaves that name empty.
                Address address = addresses == null || addresses.isEmpty() ? null : addresses.get(0);
                city = address == null || address.getLocality() == null ? "" : address.getLocality();
                country = address == null || address.getCountryName() == null ? "" : address.getCountryName();

                // The loading screen hides once geocoding returns, even when a name is empty and
                // no query starts.
                LoadingScreen.hideScreen(loadingScreen);
                if (!country.equals("") && !city.equals("")) {
                    getDatosUsuarios(country, city);
                }

                layoutTxtLocation.setVisibility(View.VISIBLE);
                // Shows country/city, for example España/Madrid, or España/ when no locality came
                // back.
                txtLocation.setText(country + "/" + city);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Log.e("XXX LOCATION: ", "Lat: " + mCurrentLocation.getLatitude() + ", Lng: " + mCurrentLocation.getLongitude());
            Log.e("XXX LAS LOCATION: ", "Last updated on: " + mLastUpdateTime);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the fine location request's code is handled.
        switch (requestCode) {
            case (LOCATION_REQUEST_CODE): {
                // An empty grantResults array, which Android gives when the request is
                // interrupted, falls to the denial branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int permission = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
                    if (permission == PackageManager.PERMISSION_GRANTED) {
                        startLocationUpdates();
                    }
                } else {
                    // Denial opens this app's details page in system settings, where location can
                    // be granted by hand.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        }
    }
}
