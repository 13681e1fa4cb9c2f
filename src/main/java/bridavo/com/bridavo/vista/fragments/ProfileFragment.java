/*
 * Shows the signed-in user's own profile and keeps it live against Firebase Realtime Database.
 * onCreateView binds every view in init, then attaches four value listeners: profile fields, up to
 * four gallery images, likes and views. Their callbacks fill text, load pictures with Glide and
 * show or hide the counter rows, and onDestroyView detaches all of them. The imagen and img_N_url
 * fields written by those callbacks are read later by the tap handlers, which play a short scale
 * animation and then open either the image viewer or the profile editor. App bar scrolling scales
 * the header and fades the title blocks, and certain exact view counts post a local notification.
 */
package bridavo.com.bridavo.vista.fragments;

import android.app.ActivityOptions;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.FormatNumber;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.vista.profile.EditProfileActivity;
import bridavo.com.bridavo.vista.profile.VerIMGActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

/**
 * The fragment is its own app bar offset listener. init registers it, so onOffsetChanged runs for
 * every scroll step of the collapsing header.
 */
public class ProfileFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {


    private AppBarLayout appbar;
    /**
     * Length in milliseconds of both title fades started from the offset handlers.
     */
    private static final int ALPHA_ANIMATIONS_DURATION              = 200;

    /**
     * Holds the current fade state, so a fade starts once per threshold crossing and not on every
     * offset callback. It starts false because onCreateView hides the top title at once.
     */
    private boolean mIsTheTitleVisible          = false;
    /**
     * Starts true, matching the detail block being shown while the bar is fully expanded.
     */
    private boolean mIsTheTitleContainerVisible = true;



    /**
     * Root references for Likes, Usuarios/<uid> and Visualizaciones. The per-user children under
     * Likes and Visualizaciones are taken again with child(currentUserID) wherever a listener is
     * added or removed.
     */
    private DatabaseReference postLikesRef, rootRef, rootUserViews;
    private StorageReference userProfileImagesRef;
    private FirebaseAuth auth;
    private String currentUserID;



    private NotificationManagerCompat notificationManager;

    private ImageView imgBtnEditarPerfil, imgTop, imgIMG1, imgIMG2, imgIMG3, imgIMG4;
    private CardView crdViewIMG1, crdViewIMG2, crdViewIMG3, crdViewIMG4;
    /**
     * Written by the gallery listener. Null marks an empty slot, and tapping that card opens the
     * editor instead of the viewer.
     */
    private String img_1_url,img_2_url,img_3_url,img_4_url;
    private LinearLayout linearlayoutTitle, layoutNrVisualizaciones, layoutLikes;
    private TextView txtNombreUsuario, txtNombreUsuarioTOP, txtPaisCiudad, txtIntereses, txtFechaNacimiento, txtSexo, txtNrVisualizaciones, txtNrLikes;
    private CircleImageView imgUserProfile;
    private View loadingScreen;

    /**
     * Profile photo URL or the "NO_IMG" marker, set by the profile listener. It stays null until
     * the first snapshot arrives.
     */
    private String imagen;

    /**
     * Kept so onDestroyView can detach exactly the instances that were added.
     */
    private ValueEventListener datosListener, imgsListener, likesListener;



    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.desarrollo_fragment_profile_v2, container, false);

        // Must run first. Every listener and click handler below uses the references and views
        // that init assigns.
        init(view);

        // A zero duration hides the collapsed-bar title at once. Fill-after keeps it transparent
        // until handleToolbarTitleVisibility fades it in.
        startAlphaAnimation(txtNombreUsuarioTOP , 0, View.INVISIBLE);

        getDatosUser();
        getImgsUser();

        getNrViews();
        getLikes();


        imgBtnEditarPerfil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap turns the button from 0 to 90 degrees. Because of the reset below,
                // every later tap turns it from -90 to 90.
                imgBtnEditarPerfil.animate().rotation(90f).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(new Intent(getActivity(), EditProfileActivity.class));
                        // Runs after the editor has been started, so the button is already back in
                        // place when the user returns.
                        imgBtnEditarPerfil.setRotation(-90f);
                    }
                });
            }
        });

        imgUserProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 0.9 and 1 the avatar shrinks by 10 percent and comes back to full size
                // before anything opens.
                animarViewBounceAnimIMGPROF(imgUserProfile,0.9f,1f);
            }
        });

        crdViewIMG1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With 1 and 1.3 the picture grows by 30 percent and settles back to 1. The URL
                // passed is the field's value at the moment of the tap.
                animarViewBounceAnim(imgIMG1,1f,1.3f,img_1_url);
            }
        });
        crdViewIMG2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG2,1f,1.3f,img_2_url);
            }
        });
        crdViewIMG3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG3,1f,1.3f,img_3_url);
            }
        });
        crdViewIMG4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG4,1f,1.3f,img_4_url);
            }
        });



        return view;
    }

    /**
     * Chains two 100 ms scale steps, first to min and then to max. Only after the second step does
     * it read imagen to choose the screen, so a snapshot that lands during the animation is still
     * used.
     */
    public void animarViewBounceAnimIMGPROF(final View view, float min, final float max) {
        view.animate().scaleY(min).scaleX(min).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleY(max).scaleX(max).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // "NO_IMG" marks a profile without a photo. Tapping the avatar then opens
                        // the editor instead of the viewer, as it does while imagen has not loaded.
                        if (imagen != null && !imagen.equals("NO_IMG")) {
                            Intent intent = new Intent(getContext(), VerIMGActivity.class);
                            intent.putExtra("img_ver", imagen);
                            startActivity(intent);
                        } else {
                            startActivity(new Intent(getContext(), EditProfileActivity.class));
                        }
                    }
                });
            }
        });
    }

    /**
     * Grows to max while dimming to alpha 0.6, then returns to min at full alpha, and only then
     * opens a screen. A null urlIMG means the slot was empty when tapped, so the editor opens.
     */
    public void animarViewBounceAnim(final View view, final float min, float max, final String urlIMG) {
        view.animate().scaleY(max).scaleX(max).alpha(0.6f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleY(min).scaleX(min).alpha(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (urlIMG != null) {
                            lanzarActividadTransition(urlIMG,view);
                        } else {
                            startActivity(new Intent(getContext(), EditProfileActivity.class));
                        }

                    }
                });
            }
        });
    }



    /**
     * Sends the URL under "img_ver", the same key the avatar path uses. The tapped view is paired
     * under the name "photo" for a shared-element scene transition into the viewer.
     */
    private void lanzarActividadTransition(String url, View view){
        Intent intent = new Intent(getContext(), VerIMGActivity.class);
        intent.putExtra("img_ver", url);

        Pair<View, String> pair = Pair.create(view,"photo");
        ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(),pair);

        startActivity(intent, options.toBundle());
    }


    /**
     * Builds the database and storage references and binds all views. Nothing here reads data yet.
     */
    private void init(View view){
        rootUserViews = FirebaseDatabase.getInstance().getReference().child("Visualizaciones");
        postLikesRef = FirebaseDatabase.getInstance().getReference().child("Likes");
        userProfileImagesRef = FirebaseStorage.getInstance().getReference().child("ImagenesPerfil");
        auth = FirebaseAuth.getInstance();
        // Requires a signed-in user. Its uid keys every per-user path used by this fragment.
        currentUserID = auth.getCurrentUser().getUid();
        rootRef = FirebaseDatabase.getInstance().getReference().child("Usuarios").child(currentUserID);

        appbar = (AppBarLayout) view.findViewById(R.id.appbar);
        // From here on the fragment receives offsets through onOffsetChanged.
        appbar.addOnOffsetChangedListener(this);
        imgTop = (ImageView)view.findViewById(R.id.imageview_placeholder);
        imgBtnEditarPerfil = (ImageView) view.findViewById(R.id.imgBtnGallery);
        crdViewIMG1 = (CardView)view.findViewById(R.id.crdViewIMG1);
        crdViewIMG2 = (CardView)view.findViewById(R.id.crdViewIMG2);
        crdViewIMG3 = (CardView)view.findViewById(R.id.crdViewIMG3);
        crdViewIMG4 = (CardView)view.findViewById(R.id.crdViewIMG4);
        imgIMG1 = (ImageView)view.findViewById(R.id.imgProfileIMG1);
        imgIMG2 = (ImageView)view.findViewById(R.id.imgProfileIMG2);
        imgIMG3 = (ImageView)view.findViewById(R.id.imgProfileIMG3);
        imgIMG4 = (ImageView)view.findViewById(R.id.imgProfileIMG4);
        linearlayoutTitle = (LinearLayout) view.findViewById(R.id.linearlayout_title);
        txtNombreUsuarioTOP = (TextView) view.findViewById(R.id.txtProfileNombreUsuarioTOP);
        txtNombreUsuario = (TextView) view.findViewById(R.id.txtProfileNombreUsuario);
        txtPaisCiudad = (TextView) view.findViewById(R.id.txtProfilePaisCiudad);
        txtIntereses = (TextView) view.findViewById(R.id.txtProfileIntereses);
        txtFechaNacimiento = (TextView) view.findViewById(R.id.txtProfileFechaNacimiento);
        txtSexo = (TextView) view.findViewById(R.id.txtProfileSexo);
        imgUserProfile = (CircleImageView) view.findViewById(R.id.avatar);
        loadingScreen = view.findViewById(R.id.loadScreenUserProfile);
        txtNrVisualizaciones = (TextView) view.findViewById(R.id.txtNrVisualizacionesProfile);
        txtNrLikes = (TextView) view.findViewById(R.id.txtNrLikesProfile);
        layoutNrVisualizaciones = (LinearLayout)view.findViewById(R.id.layoutVisualizacionesProfile);
        layoutLikes = (LinearLayout)view.findViewById(R.id.layoutLikesProfile);
        // Used by avisarUsuarioVisitas to post the milestone notifications.
        notificationManager = NotificationManagerCompat.from(getActivity());

    }

    /**
     * Listens on Usuarios/<uid>/imagenesCuenta and runs again on every change. Each pass rewrites
     * all four url fields and all four image views.
     */
    private void getImgsUser() {
        imgsListener = rootRef.child("imagenesCuenta").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // Each slot is filled on its own. A missing child clears its url and shows the
                    // default picture, and a failed download falls back to it as well.
                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_1)) {
                        // toString turns whatever value is stored there into the URL string handed
                        // to Glide.
                        img_1_url = dataSnapshot.child(EditProfileActivity.IMG_1).getValue().toString();
                        Glide.with(getContext()).load(img_1_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(imgIMG1);
                    } else {
                        img_1_url = null;
                        Glide.with(getContext()).load(R.drawable.no_img_default).into(imgIMG1);
                    }
                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_2)) {
                        img_2_url = dataSnapshot.child(EditProfileActivity.IMG_2).getValue().toString();
                        Glide.with(getContext()).load(img_2_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(imgIMG2);
                    } else {
                        img_2_url = null;
                        Glide.with(getContext()).load(R.drawable.no_img_default).into(imgIMG2);
                    }
                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_3)) {
                        img_3_url = dataSnapshot.child(EditProfileActivity.IMG_3).getValue().toString();
                        Glide.with(getContext()).load(img_3_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(imgIMG3);
                    } else {
                        img_3_url = null;
                        Glide.with(getContext()).load(R.drawable.no_img_default).into(imgIMG3);
                    }
                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_4)) {
                        img_4_url = dataSnapshot.child(EditProfileActivity.IMG_4).getValue().toString();
                        Glide.with(getContext()).load(img_4_url).apply(new RequestOptions().error(R.drawable.no_img_default)).into(imgIMG4);
                    } else {
                        img_4_url = null;
                        Glide.with(getContext()).load(R.drawable.no_img_default).into(imgIMG4);
                    }
                }catch (NullPointerException e){
                    e.getMessage();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Listens on the whole user node. Each update refreshes the name, age, location, birth date,
     * gender, interests and both profile images.
     */
    private void getDatosUser() {
        // Stays visible until the first callback. Every branch below hides it: data present, node
        // absent, or a cancelled read.
        loadingScreen.setVisibility(View.VISIBLE);
        datosListener = rootRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()){
                    // A missing child makes getValue return null, and toString then throws. The
                    // catch ends the update at that point, so views set earlier get new values and
                    // later ones keep their old text.
                    try{
                        String alias = dataSnapshot.child("alias").getValue().toString();
                        String pais = dataSnapshot.child("pais").getValue().toString();
                        String ciudad = dataSnapshot.child("ciudad").getValue().toString();
                        String fecha_nacimiento = dataSnapshot.child("fecha_nacimiento").getValue().toString();
                        String genero = dataSnapshot.child("genero").getValue().toString();
                        // Stored in the field, not a local, because the avatar tap handler reads
                        // it later.
                        imagen = dataSnapshot.child("imagen").getValue().toString();
                        String intereses = dataSnapshot.child("intereses").getValue().toString();
                        String latitud = dataSnapshot.child("latitud").getValue().toString();
                        String longitud = dataSnapshot.child("longitud").getValue().toString();

                        txtSexo.setText(genero);

                        // The date is read as day-month-year joined by dashes. For example,
                        // "7-11-1998" gives 7, 11 and 1998 and is shown as "7 de noviembre de
                        // 1998".
                        String[] partesFecha = fecha_nacimiento.split("-");
                        int dia = Integer.parseInt(partesFecha[0]);
                        int mes = Integer.parseInt(partesFecha[1]);
                        int año = Integer.parseInt(partesFecha[2]);
                        int edad = getEdadUsuario(año, mes, dia);
                        txtFechaNacimiento.setText(dia+" de "+getMesTxt(mes)+" de "+año);

                        Log.e("PROFILE:",genero+"/"+intereses+"/"+latitud+"/"+longitud);

                        // The "NO_IMG" marker loads the placeholder avatar and a transparent
                        // header. Otherwise the URL is loaded, with those same drawables as error
                        // fallbacks.
                        if (imagen.equals("NO_IMG")) {
                            Glide.with(getContext()).load(R.drawable.no_img_perfil).into(imgUserProfile);
                            Glide.with(getContext()).load(R.drawable.bg_transparente_2).into(imgTop);
                        } else {
                            Glide.with(getContext()).load(imagen).apply(new RequestOptions().error(R.drawable.no_img_perfil)).into(imgUserProfile);
                            Glide.with(getContext()).load(imagen).apply(new RequestOptions().error(R.drawable.bg_transparente_2)).into(imgTop);
                        }

                        // The same "alias, age" text feeds both the expanded title and the
                        // collapsed-bar title.
                        txtNombreUsuario.setText(alias + ", " + edad);
                        txtNombreUsuarioTOP.setText(alias + ", " + edad);
                        txtPaisCiudad.setText(pais + "/" + ciudad);
                        // The "NO_INTERESES" marker stands for no interests, so a prompt to add
                        // some is shown in place of the raw value.
                        if (intereses.equals("NO_INTERESES")) {
                            txtIntereses.setText("Añade tus intereses para que los demás usuarios te conozcan mejor.");
                        } else {
                            txtIntereses.setText(intereses);
                        }
                    }catch (NullPointerException e){
                        e.getMessage();
                    }
                    LoadingScreen.hideScreen(loadingScreen);
                }else{
                    LoadingScreen.hideScreen(loadingScreen);
                }
            }
             @Override
            public void onCancelled(@NonNull DatabaseError error) {
                LoadingScreen.hideScreen(loadingScreen);
            }
        });
    }

    /**
     * Takes the year, a month from 1 to 12 and the day, and returns full years completed as of
     * today.
     */
    private int getEdadUsuario(int ano_nacimiento, int mes_nacimiento, int dia_nacimiento) {
        // Both calendars start at the current moment. set() replaces only the date fields of the
        // birth calendar, so its time of day matches today's, and the comparison depends on the
        // day of the year alone.
        Calendar fecha_nacimiento = Calendar.getInstance();
        Calendar fecha_actual = Calendar.getInstance();
        // Calendar months are zero-based; mes_nacimiento comes as 1-12
        fecha_nacimiento.set(ano_nacimiento, mes_nacimiento - 1, dia_nacimiento);
        int yearDiff = fecha_actual.get(Calendar.YEAR) - fecha_nacimiento.get(Calendar.YEAR);
        // The age drops by one when today's day of the year is before the birthday's in this same
        // year, so leap years do not shift it. Born 10 March 2000 and checked on 9 March 2030,
        // this gives 30 - 1 = 29.
        fecha_nacimiento.set(Calendar.YEAR, fecha_actual.get(Calendar.YEAR));
        if (fecha_actual.get(Calendar.DAY_OF_YEAR) < fecha_nacimiento.get(Calendar.DAY_OF_YEAR))
            yearDiff = yearDiff - 1;
        return yearDiff;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor.
     */
    public ProfileFragment() {}

    //COLLAPSING TOOLBAR FUNCTIONS

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The full distance the app bar can scroll, used as the divisor below.
        int maxScroll = appBarLayout.getTotalScrollRange();
        // verticalOffset runs from 0 when the bar is fully expanded to minus the total scroll range
        // when it is collapsed, so percentage goes from 0 to 1. With a range of 600 and an offset
        // of -300 it is 0.5, and the header image is scaled to 1.25.
        float percentage = Math.abs(verticalOffset) / (float) maxScroll;

        Log.e("ALPHA: ",percentage+"");
        // The header image grows linearly from scale 1 when expanded to 1.5 when fully collapsed.
        imgTop.setScaleX(1 + percentage/2);
        imgTop.setScaleY(1 + percentage/2);

        // Both handlers get the same fraction, but they switch at different thresholds.
        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    /**
     * The top title fades in at 90 percent collapse, and the detail block fades out from 30
     * percent.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS     = 0.3f;

    /**
     * At a fraction of 0.9 or more the top title fades in, once. Below that it fades out, once.
     * For example, 0.95 shows it, and scrolling back to 0.5 hides it again.
     */
    private void handleToolbarTitleVisibility(float percentage) { if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {
            if (!mIsTheTitleVisible) {
                startAlphaAnimation(txtNombreUsuarioTOP , ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }
        } else { if (mIsTheTitleVisible) {
                startAlphaAnimation(txtNombreUsuarioTOP , ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * The detail block fades out as soon as the fraction reaches 0.3, and it fades back in only
     * when the fraction drops below 0.3.
     */
    private void handleAlphaOnTitle(float percentage) { if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if (mIsTheTitleContainerVisible) {
                startAlphaAnimation(linearlayoutTitle, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }
        } else { if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(linearlayoutTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    //ANIMACIONES

    public static void startAlphaAnimation (View v, long duration, int visibility) {
        // Picks a fade in or a fade out. Only alpha is animated: the view's visibility property is
        // never changed, and fillAfter holds the final alpha after the animation ends.
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }


    //LIKES FUNCTIONS


    private void getLikes(){
        // Counts the children under Likes/<uid>, one per like, and updates the count on every
        // change.
        likesListener = postLikesRef.child(currentUserID).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                long numLikes = dataSnapshot.getChildrenCount();
                // Set before the exists check, so an empty node writes 0 even though its row is
                // then hidden.
                setNumLikes(numLikes);
                if (dataSnapshot.exists()){

                    // The row is shown only while at least one like exists.
                    if (layoutLikes.getVisibility() == View.GONE){
                        layoutLikes.setVisibility(View.VISIBLE);
                    }

                } else{
                    layoutLikes.setVisibility(View.GONE);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }

    /**
     * Shows the raw count with no formatting, unlike the views counter.
     */
    public void setNumLikes (long num){
        txtNrLikes.setText(String.valueOf(num));
    }

    //VISUALIZACIONES FUNCTIONS

    ValueEventListener eventListenerNrViewsProfile = new ValueEventListener() {
        // Counts the children under Visualizaciones/<uid>, one per view. It toggles the row and
        // may post a milestone notification.
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
            long nrViews                    = dataSnapshot.getChildrenCount();

            Log.e("VIEWS ",dataSnapshot.toString());
            if (dataSnapshot.exists()){

                if (layoutNrVisualizaciones.getVisibility() == View.GONE){
                    layoutNrVisualizaciones.setVisibility(View.VISIBLE);
                }

                // FormatNumber formats the views count for display.
                txtNrVisualizaciones.setText(FormatNumber.format(nrViews));
                // Matches exact counts only. A notice is posted whenever a snapshot arrives with
                // exactly 5, 10, 25, 50, 100, 200, 300, 500, 700 or 1000 children, including the
                // first snapshot after the listener is attached. So reopening the profile at 10
                // views posts the 10-view notice again.
                switch ((int)nrViews){
                    case 5:
                        avisarUsuarioVisitas("Tu perfil es cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 10:
                        avisarUsuarioVisitas("¡Felicidades! " + getEmoji(127881) + getEmoji(127882) + " Has conseguido tus primeras 10 visitas");
                        break;
                    case 25:
                        avisarUsuarioVisitas("Estarás ya hablando con alguien, ¿no? " + getEmoji(128526) + getEmoji(127814));
                        break;
                    case 50:
                        avisarUsuarioVisitas("¡Genial!, vas progresando " + getEmoji(9757) + getEmoji(128526) + " Tu perfil es cada vez es más visitado");
                        break;
                    case 100:
                        avisarUsuarioVisitas("Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 200:
                        avisarUsuarioVisitas("¿Eres una estrella? " + getEmoji(129321) + " Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 300:
                        avisarUsuarioVisitas("¿Eres una estrella? " + getEmoji(129321) + " Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 500:
                        avisarUsuarioVisitas("¿Eres una estrella? " + getEmoji(129321) + " Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 700:
                        avisarUsuarioVisitas("¿Eres una estrella? " + getEmoji(129321) + " Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                    case 1000:
                        avisarUsuarioVisitas("¿Eres una estrella? " + getEmoji(129321) + " Tu perfil cada vez es más visitado " + getEmoji(128526));
                        break;
                }
            }else {
                layoutNrVisualizaciones.setVisibility(View.GONE);
            }
        }

        @Override
        public void onCancelled(@NonNull DatabaseError error) { }
    };

    /**
     * The listener is a field created along with the fragment, which lets onDestroyView remove
     * this same object.
     */
    private void getNrViews(){
        rootUserViews.child(currentUserID).addValueEventListener(eventListenerNrViewsProfile);
    }

    // The listeners added in onCreateView stop with its view.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootRef.removeEventListener(datosListener);
        // Each removal goes through the same path its listener was added on.
        rootRef.child("imagenesCuenta").removeEventListener(imgsListener);
        postLikesRef.child(currentUserID).removeEventListener(likesListener);
        rootUserViews.child(currentUserID).removeEventListener(eventListenerNrViewsProfile);
    }


    //NOTIFICACIONES

    public void avisarUsuarioVisitas(String mensaje) {
        // Posts on channel "channel2" at maximum priority. The big-text style shows the whole
        // message when the notification is expanded.
        Notification notification = new NotificationCompat.Builder(getContext(), "channel2")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("¡Wooow! " + getEmoji(129321) + getEmoji(129321))
                .setContentText(mensaje)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(mensaje))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .build();

        // The id is always 2, so a newer milestone notice replaces the earlier one instead of
        // adding another.
        notificationManager.notify(2,notification);
    }

    //EMOJIS

    private String getEmoji(int uni){
        // Builds a String from one Unicode code point. Code points above the basic plane come out
        // as a surrogate pair of two chars.
        return new String(Character.toChars(uni));
    }

    /**
     * Maps 1 to 12 onto Spanish month names, so 3 gives "marzo". Any other value returns an empty
     * string.
     */
    public String getMesTxt(int id_mes) {
        String mes = "";
        switch (id_mes) {
            case 1: mes = "enero";break;
            case 2: mes = "febrero";break;
            case 3: mes = "marzo";break;
            case 4: mes = "abril";break;
            case 5: mes = "mayo";break;
            case 6: mes = "junio";break;
            case 7: mes = "julio";break;
            case 8: mes = "agosto";break;
            case 9: mes = "septiembre";break;
            case 10: mes = "octubre";break;
            case 11: mes = "noviembre";break;
            case 12: mes = "diciembre";break;
        }
        return mes;
    }

}
