package bridavo.com.bridavo.vista.fragments;

import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.model.LikesPersonaModel;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.util.LocationDistance;
import bridavo.com.bridavo.vista.likes.RViewLikesAdapter;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Calendar;

public class LikesFragment extends Fragment {

    private FirebaseAuth auth;

    private RecyclerView recyclerView;

    private DatabaseReference rootLikes, rootUsers;

    private String currentUserID;
    /**
     * The adapter holds this same list instance, so it must be changed in place and never
     * reassigned.
     */
    private ArrayList<LikesPersonaModel> arrayLikesPersonas = new ArrayList<>();

    private RViewLikesAdapter adapter;

    private View whieSpaceLikes;

    private String latCurrentUser, longCurrentUser;

    private View loadingScreen;

    private ChildEventListener likesListener;

    private ValueEventListener likesVaciosListener, datosCurrentUserListener;

    public LikesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_likes, container, false);

        init(view);
        return view;
    }

    /*
    * Este lo utlizarlo con el viewPager
    * */

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The list and its data are set up only when the page becomes visible in the pager, not in
        // onCreateView; the listeners added here are removed when it is hidden again.
        if (isVisibleToUser){
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
            recyclerView.setAdapter(adapter);
            getDatosCurrentUser();
            //Aqui se muestra u oculta el espacio blanco
            likesVaciosListener = rootLikes.child(currentUserID).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    // The empty space is shown only while the user has no likes at all; with no
                    // likes no entry ever loads, so the loader is hidden here too.
                    if (snapshot.exists()){
                        whieSpaceLikes.setVisibility(View.GONE);
                    }else {
                        LoadingScreen.hideScreen(loadingScreen);
                        whieSpaceLikes.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });

        } else {
            quitarListeners();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        quitarListeners();
    }

    private void quitarListeners(){
        if (likesVaciosListener != null) {
            rootLikes.child(currentUserID).removeEventListener(likesVaciosListener);
            rootUsers.child(currentUserID).removeEventListener(datosCurrentUserListener);
            likesVaciosListener = null;
        }
        if (likesListener != null) {
            rootLikes.child(currentUserID).orderByValue().removeEventListener(likesListener);
        }
    }

    private void init(View view){

        auth = FirebaseAuth.getInstance();
        currentUserID = auth.getCurrentUser().getUid();
        rootLikes = FirebaseDatabase.getInstance().getReference().child("Likes");
        rootUsers = FirebaseDatabase.getInstance().getReference().child("Usuarios");
        loadingScreen = view.findViewById(R.id.loadingScreenLikes);
        whieSpaceLikes = view.findViewById(R.id.whieSpaceLikes);
        recyclerView = view.findViewById(R.id.rvLikes);
        adapter = new RViewLikesAdapter(getContext(), arrayLikesPersonas);
    }

    //Sacamos mis datos para poder calcular la distancia que hay entre mi y la persona y su like
    private void getDatosCurrentUser(){
        loadingScreen.setVisibility(View.VISIBLE);
        datosCurrentUserListener = rootUsers.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                // Without an own user record no likes are loaded, so the loader is hidden here.
                if (snapshot.exists()){

                    try {
                        // Own coordinates must be stored before getUsersLikes runs, because every
                        // like's distance parses them; that is why the likes query starts only
                        // from inside this callback.
                        latCurrentUser = snapshot.child("latitud").getValue().toString();
                        longCurrentUser = snapshot.child("longitud").getValue().toString();

                        //Sacamos los likes en metodo
                        getUsersLikes();

                    }catch (NullPointerException e){
                        e.getStackTrace();
                        e.getMessage();
                        // Without own coordinates no likes are loaded either.
                        LoadingScreen.hideScreen(loadingScreen);
                    }

                }else {
                    LoadingScreen.hideScreen(loadingScreen);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    private void getUsersLikes(){
        // Every like is delivered again to the new listener, so the previous one is removed and the
        // list is emptied once here; a like that arrives later is added to the cards already shown.
        if (likesListener != null) {
            rootLikes.child(currentUserID).orderByValue().removeEventListener(likesListener);
        }
        arrayLikesPersonas.clear();
        adapter.notifyDataSetChanged();
        // The values are timestamps, so orderByValue delivers likes from oldest to newest.
        likesListener = rootLikes.child(currentUserID).orderByValue().addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {
                String idUserAVisitar = snapshot.getKey();
                // Each like value must be a number in milliseconds; the cast fails for anything
                // else.
                long timestamp = (Long) snapshot.getValue();
                // Relative to now, e.g. a like from three hours ago shows as "3 hours ago".
                String tiempoRelativo = DateUtils.getRelativeTimeSpanString(timestamp).toString();

                Log.e("LIKES", idUserAVisitar + " / " + tiempoRelativo);
                getDatosUsuarioAVisitar(idUserAVisitar, tiempoRelativo);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName) {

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

    //Aqui saco los datos de la persona que me dio like para poder
    //calcular la distancia que hay con ella
    private void getDatosUsuarioAVisitar(String idUserAVisitar, final String tiempoRelativo){

        rootUsers.child(idUserAVisitar).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {

                if (snapshot.exists()){
                    try {
                        String alias = snapshot.child("alias").getValue().toString();
                        String fechaNac = snapshot.child("fecha_nacimiento").getValue().toString();
                        String imagen = snapshot.child("imagen").getValue().toString();
                        String lat = snapshot.child("latitud").getValue().toString();
                        String longi = snapshot.child("longitud").getValue().toString();

                        Log.e("LIKES DATOS USUARIO ", alias + " / " + fechaNac + " / " + imagen + " / " + lat + " / " + longi );

                        //Con esto se calcula la distancia entre mi lat, coord y la del usuario al que quiero evaluar
                        float[] resultadoDistancia = new float[1];
                        // Coordinates are stored as strings and parsed here; the distance in
                        // metres is written into resultadoDistancia[0], and one slot is enough
                        // when no bearing is needed.
                        Location.distanceBetween(Double.valueOf(latCurrentUser), Double.valueOf(longCurrentUser), Double.valueOf(lat) ,
                                Double.valueOf(longi), resultadoDistancia);


                        //El resultadoDistancia es en metros, asi que usamos la clase LocationDistance
                        //para formatearlo y se pueda ver en KM
                        Log.e("XXX KM DIST: ", LocationDistance.formatDist(resultadoDistancia[0]));
                        String distancia = LocationDistance.formatDist(resultadoDistancia[0]);

                        //Edad del Usuario
                        //Aqui separo en 3 variables para poder obtener  la separacion que hace split
                        //La informacion guardada en fecha_nacimiento
                        String [] separarFechaNacUsu = fechaNac.split("-");
                        // fecha_nacimiento is expected as day-month-year with dashes, e.g.
                        // "07-11-1998" gives dia 7, mes 11, anio 1998.
                        int dia = Integer.parseInt(separarFechaNacUsu[0]);
                        int mes = Integer.parseInt(separarFechaNacUsu[1]);
                        int anio = Integer.parseInt(separarFechaNacUsu[2]);

                        int edad = getEdadUsuario(anio, mes, dia);

                        LikesPersonaModel likesPersonaModel =
                                new LikesPersonaModel(alias, Integer.toString(edad),
                                        imagen, distancia, tiempoRelativo, idUserAVisitar);
                        arrayLikesPersonas.add(likesPersonaModel);
                        // The whole list is redrawn on each added entry.
                        adapter.notifyDataSetChanged();

                        // The loader hides after the first entry that loads completely.
                        LoadingScreen.hideScreen(loadingScreen);



                    }catch (NullPointerException e){
                        e.getMessage();
                        // A liker with a missing field is left out, but the loader does not wait.
                        LoadingScreen.hideScreen(loadingScreen);
                    }
                }else {
                    // A liker whose account is gone is left out, but the loader does not wait.
                    LoadingScreen.hideScreen(loadingScreen);
                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    //Saca La Edad
    private int getEdadUsuario(int anio, int mes, int dia){
        Calendar canlendarFechaNac = Calendar.getInstance();
        Calendar canlendarFechaHoy = Calendar.getInstance();

        // Both calendars start from now, so only the date fields are replaced and the time of day
        // stays the same in both.
        canlendarFechaNac.set(anio, mes - 1, dia);

        // Year difference, minus one when today's day of year is still before the birth date's;
        // e.g. birth year 2000 and current year 2024 give 24, or 23 before the birthday.
        int edadFinal = canlendarFechaHoy.get(Calendar.YEAR) - canlendarFechaNac.get(Calendar.YEAR);

        // The days of the year are compared within this same year, so leap years do not shift them.
        canlendarFechaNac.set(Calendar.YEAR, canlendarFechaHoy.get(Calendar.YEAR));
        if (canlendarFechaHoy.get(Calendar.DAY_OF_YEAR) < canlendarFechaNac.get(Calendar.DAY_OF_YEAR)){
            edadFinal--;
        }
        return edadFinal;
    }
}
