/*
 * Shows another user's profile, first from the intent extras and then from live Firebase Realtime
 * Database data under "Usuarios", "Likes" and "Visualizaciones". onCreate runs init, reads and
 * shows the extras, then registers listeners for the user's data, their likes and a visit record;
 * the user-data listener starts the images listener each time it fires. The listener handles are
 * stored in fields so onDestroy can remove them, and two of them may still be null at that point.
 * Scrolling the collapsing app bar scales the header image and chat button and fades the two
 * titles. The like button toggles the current user's like, and a newly stored like also pushes a
 * notification record.
 */
package bridavo.com.bridavo.vista.profile;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.FormatNumber;
import bridavo.com.bridavo.util.LoadingScreen;
import bridavo.com.bridavo.vista.chat.ChatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

public class ProfileToVisitActivity extends AppCompatActivity implements AppBarLayout.OnOffsetChangedListener{

    /**
     * Once the app bar has collapsed at least 90% of its scroll range, the toolbar title fades in;
     * below that it fades out.
     */
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    /**
     * At 30% collapse or more, the large name block fades out; below 30% it fades back in.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS    = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    /**
     * These two flags record the current fade state, so a fade starts only when the percentage
     * crosses a threshold and not on every offset event.
     */
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    private View loadingScreen;

    private TextView txtNombreEdad;
    private TextView txtSexo;
    private TextView txtDistancia;
    private TextView txtIntereses;
    private TextView txtNrLikes;

    private ImageView imgBtnLike;

    private TextView txtNombreEdadTop;
    private TextView txtNrVisualizaciones;

    private CircleImageView imgUser;
    private ImageView imgUserTop;

    private ImageView imgIMG1;
    private ImageView imgIMG2;
    private ImageView imgIMG3;
    private ImageView imgIMG4;

    private CardView crdViewIMG1;
    private CardView crdViewIMG2;
    private CardView crdViewIMG3;
    private CardView crdViewIMG4;

    private LinearLayout layoutLikes;
    private LinearLayout layoutNrVisualizaciones;

    private AppBarLayout appbar;

    private ImageView btnChatear;
    private LinearLayout linearlayoutTitle;

    /**
     * Filled from intent extras; each one falls back to its "NO_..." marker when its key is
     * missing.
     */
    private String nombreUserToChat, edadUserToChat, iDUserToChat, imgUserToChat, distanciaUserToChat;
    /**
     * Gallery URLs stay null until the images listener finds the matching child, so tapping an
     * empty slot plays the bounce but opens nothing.
     */
    private String img_1_url, img_2_url, img_3_url, img_4_url;

    private FirebaseAuth auth;
    private String currentUserID;

    private DatabaseReference rootRef;
    private DatabaseReference rootNotificationsLike, rootUserViews, postLikesRef;
    /**
     * Kept so onDestroy can detach them; imgsListener and viewsListener are set only after other
     * steps succeed.
     */
    private ValueEventListener datosListener, imgsListener, viewsListener, likesListener;

    /**
     * Picks the filled or empty heart, depending on whether the current user's id is under
     * Likes/<profile id>.
     */
    public enum LikeStatus {
        LIKED, NOT_LIKED
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.desarrollo_activity_profile_to_visit_v2);

        // Must run first, because every later step uses the views and database references it sets.
        init();

        FirebaseMessaging.getInstance().subscribeToTopic("sendLikeNotification");

        // A zero-duration fade hides the toolbar title at start, which matches mIsTheTitleVisible
        // being false.
        ProfileToVisitActivity.startAlphaAnimation(txtNombreEdadTop, 0, View.INVISIBLE);

        // The extras must be read before the UI is set and before any database call, since those
        // use iDUserToChat and the other extra fields.
        getIntentExtrasInit();

        //Si llegan Datos, se setea la UI
        setIntentExtrasInit();

        //Hay que hacer una llamada a la base de datos y obtener los gustos de los usuarios
        getDatosUser();

        getLikes();

        addNewViewToUser();

        // The chat screen gets the same extra keys that this screen reads for id, name and image.
        btnChatear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getBaseContext(), ChatActivity.class)
                                        .putExtra("FRINED_USER_ID", iDUserToChat)
                                        .putExtra("FRINED_USER_NOMBRE", nombreUserToChat)
                                        .putExtra("FRINED_USER_IMG", imgUserToChat));
            }
        });

        imgUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The avatar shrinks to 0.9 and returns to 1.0 before its image opens.
                animarViewBounceAnimIMGPROF(imgUser, 0.9f, 1.0f);
            }
        });

        crdViewIMG1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each gallery card bounces its own image up to 1.3 and opens that slot's URL, if
                // it has one.
                animarViewBounceAnim(imgIMG1, 1.0f, 1.3f, img_1_url);
            }
        });

        crdViewIMG2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG2, 1.0f, 1.3f, img_2_url);
            }
        });

        crdViewIMG3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG3, 1.0f, 1.3f, img_3_url);
            }
        });

        crdViewIMG4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animarViewBounceAnim(imgIMG4, 1.0f, 1.3f, img_4_url);
            }
        });

        imgBtnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the like; the heart and counter update through the getLikes listener,
                // not here.
                postLike();
            }
        });

    }

    /**
     * Removes the listeners added while the screen was created. The views listener is only there
     * once the visit has been written.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        rootRef.child(iDUserToChat).removeEventListener(datosListener);
        if (imgsListener != null) {
            rootRef.child(iDUserToChat).child("imagenesCuenta").removeEventListener(imgsListener);
        }
        if (viewsListener != null) {
            rootUserViews.child(iDUserToChat).removeEventListener(viewsListener);
        }
        postLikesRef.child(iDUserToChat).removeEventListener(likesListener);
    }

    private void init(){

        auth = FirebaseAuth.getInstance();
        // Requires a signed-in user, because the uid keys both the like and the visit records.
        currentUserID = auth.getCurrentUser().getUid();

        rootRef = FirebaseDatabase.getInstance().getReference().child("Usuarios");
        rootUserViews = FirebaseDatabase.getInstance().getReference().child("Visualizaciones");
        postLikesRef = FirebaseDatabase.getInstance().getReference().child("Likes");
        rootNotificationsLike = FirebaseDatabase.getInstance().getReference().child("NotificationsLike");

        loadingScreen = findViewById(R.id.loadScreenUserProfileToVist);

        appbar = findViewById(R.id.appbar);
        // This activity receives every offset change of the collapsing app bar.
        appbar.addOnOffsetChangedListener(this);
        linearlayoutTitle = findViewById(R.id.linearlayout_title);

        btnChatear = findViewById(R.id.imgBtnProfileToVisitCHATEAR);

        imgUserTop = findViewById(R.id.imgProfileToVisitTopIMG);

        imgIMG1 = findViewById(R.id.imgProfileToVisitIMG1);
        imgIMG2 = findViewById(R.id.imgProfileToVisitIMG2);
        imgIMG3 = findViewById(R.id.imgProfileToVisitIMG3);
        imgIMG4 = findViewById(R.id.imgProfileToVisitIMG4);

        crdViewIMG1 = findViewById(R.id.crdViewProfileToVisitIMG1);
        crdViewIMG2 = findViewById(R.id.crdViewProfileToVisitIMG2);
        crdViewIMG3 = findViewById(R.id.crdViewProfileToVisitIMG3);
        crdViewIMG4 = findViewById(R.id.crdViewProfileToVisitIMG4);

        imgUser = findViewById(R.id.imgProfileToVisitAvatar);

        txtNombreEdad = findViewById(R.id.txtProfileToVisitNombreUsuario);
        txtNombreEdadTop = findViewById(R.id.txtProfileToVisitNombreUsuarioTOP);
        txtSexo = findViewById(R.id.txtProfileToVisitSexo);
        txtDistancia = findViewById(R.id.txtProfileToVisitDistancia);
        txtIntereses = findViewById(R.id.txtProfileToVisitIntereses);

        txtNrLikes = findViewById(R.id.txtNrLikesProfileToVisit);
        txtNrVisualizaciones = findViewById(R.id.txtNrVisualizacionesProfileToVisit);

        layoutNrVisualizaciones = findViewById(R.id.layoutVisualizacionesProfileToVisit);
        layoutLikes = findViewById(R.id.layoutLikesProfileToVisit);

        imgBtnLike = findViewById(R.id.imgBtnProfileToVisitDarLike);
    }

    private void getIntentExtrasInit(){
        try{

            // getString with a default returns the marker when the key is absent, e.g. a missing
            // "FRINED_USER_EDAD" gives "NO_EDAD".
            nombreUserToChat = getIntent().getExtras().getString("FRINED_USER_NOMBRE", "NO_NOMBRE");
            edadUserToChat = getIntent().getExtras().getString("FRINED_USER_EDAD", "NO_EDAD");
            iDUserToChat = getIntent().getExtras().getString("FRINED_USER_ID", "NO_ID");
            imgUserToChat = getIntent().getExtras().getString("FRINED_USER_IMG", "NO_IMG");
            distanciaUserToChat = getIntent().getExtras().getString("FRINED_USER_DISTANCIA", "NO_DISTANCIA");

        }catch(NullPointerException e){
            e.getMessage();
            e.getStackTrace();
        }
    }

    private void getDatosUser() {

        // The loading screen stays up until the images listener hides it, or until the user node
        // turns out to be missing or the read is cancelled.
        loadingScreen.setVisibility(View.VISIBLE);

        // addValueEventListener fires once with the current data and again on every change, so
        // everything below can run many times.
        datosListener = rootRef.child(iDUserToChat).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    try {
                        // If "genero" or "intereses" is absent, getValue() returns null and
                        // toString throws; the catch skips the text updates, but the images still
                        // load.
                        String sexo = dataSnapshot.child("genero").getValue().toString();
                        String intereses = dataSnapshot.child("intereses").getValue().toString();

                        txtSexo.setText(sexo);
                        // The stored "NO_INTERESES" marker is replaced by a readable message.
                        if(intereses.equals("NO_INTERESES")){
                            txtIntereses.setText("El usuario no ha compartido sus intereses...");
                        }else{
                            txtIntereses.setText(intereses);
                        }

                    } catch (NullPointerException ne) {
                        ne.getMessage();
                    }

                    // Images are requested only when the user node exists.
                    getImgsUser();

                } else {
                    // A missing user node shows an error toast and hides the loading screen.
                    Toast.makeText(getBaseContext(), "Se ha producido un error. Por favor, vuelve a intentarlo.", Toast.LENGTH_SHORT).show();
                    LoadingScreen.hideScreen(loadingScreen);
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                LoadingScreen.hideScreen(loadingScreen);
            }
        });


    }

    private void getImgsUser() {

        // Called again on every change to the user's data, so the previous listener goes first.
        if (imgsListener != null) {
            rootRef.child(iDUserToChat).child("imagenesCuenta").removeEventListener(imgsListener);
        }
        imgsListener = rootRef.child(iDUserToChat).child("imagenesCuenta").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                try {
                    // Each slot checks its key from EditProfileActivity; a missing child shows the
                    // placeholder and leaves the URL field as it was.
                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_1)) {

                        img_1_url = dataSnapshot.child(EditProfileActivity.IMG_1).getValue().toString();

                        Glide.with(getBaseContext()).load(img_1_url).into(imgIMG1);

                    }else{
                        Glide.with(getBaseContext()).load(R.drawable.no_img_user_profile).into(imgIMG1);
                    }

                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_2)) {

                        img_2_url = dataSnapshot.child(EditProfileActivity.IMG_2).getValue().toString();

                        Glide.with(getBaseContext()).load(img_2_url).into(imgIMG2);
                    }else{
                        Glide.with(getBaseContext()).load(R.drawable.no_img_user_profile).into(imgIMG2);
                    }

                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_3)) {

                        img_3_url = dataSnapshot.child(EditProfileActivity.IMG_3).getValue().toString();

                        Glide.with(getBaseContext()).load(img_3_url).into(imgIMG3);
                    }else{
                        Glide.with(getBaseContext()).load(R.drawable.no_img_user_profile).into(imgIMG3);
                    }

                    if (dataSnapshot.hasChild(EditProfileActivity.IMG_4)) {

                        img_4_url = dataSnapshot.child(EditProfileActivity.IMG_4).getValue().toString();

                        Glide.with(getBaseContext()).load(img_4_url).into(imgIMG4);
                    }else{
                        Glide.with(getBaseContext()).load(R.drawable.no_img_user_profile).into(imgIMG4);
                    }

                    // Reached only if all four slots were set without an exception, so a null
                    // value above leaves the loading screen showing.
                    LoadingScreen.hideScreen(loadingScreen);

                } catch (NullPointerException e) {
                    e.getMessage();
                }
            }

            // Nothing is done here, so a cancelled read leaves the loading screen as it is.
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });

    }

    /**
     * Grows the view to max and dims it over 100 ms, then returns to min over 100 ms. The
     * viewer opens only after both steps and only when a URL is known.
     */
    public void animarViewBounceAnim(final View view, final float min, final float max, final String urlIMG) {

        // withEndAction chains the steps, so the shrink starts only after the grow ends; with 1.0
        // and 1.3 the image grows by 30% and then returns to full size.
        view.animate().scaleY(max).scaleX(max).alpha(0.6f).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleY(min).scaleX(min).alpha(1f).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (urlIMG != null) {
                            lanzarActividadTransition(urlIMG, view);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike animarViewBounceAnim, this goes first to min and then to max. It opens the
     * avatar without a shared-element transition and only when an image URL was passed in.
     */
    public void animarViewBounceAnimIMGPROF(final View view, final float min, final float max) {

        view.animate().scaleY(min).scaleX(min).setDuration(100).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.animate().scaleY(max).scaleX(max).setDuration(100).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // "NO_IMG" means no avatar URL came with the intent, so there is nothing
                        // to open.
                        if(!imgUserToChat.equals("NO_IMG")) {
                            Intent i = new Intent(getBaseContext(), VerIMGActivity.class);
                            i.putExtra("img_ver", imgUserToChat);
                            startActivity(i);
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the viewer with the URL and pairs the tapped view under the name "photo" for a
     * shared-element scene transition.
     */
    private void lanzarActividadTransition(String urlIMG, View view) {
        Intent i = new Intent(getBaseContext(), VerIMGActivity.class);
        i.putExtra("img_ver", urlIMG);
        startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this, Pair.create(view, "photo")).toBundle());
    }

    private void setIntentExtrasInit() {

        // With no image, the avatar gets the profile placeholder and the header image gets a
        // transparent drawable.
        if(imgUserToChat.equals("NO_IMG")){

            Glide.with(getBaseContext()).load(R.drawable.no_img_perfil).apply(new RequestOptions().error(R.drawable.no_img_perfil)).into(imgUser);
            Glide.with(getBaseContext()).load(R.drawable.bg_transparente_2).apply(new RequestOptions().error(R.drawable.bg_transparente_2)).into(imgUserTop);
        }else{

            // The error drawables replace a failed load with the same images used in the no-image
            // case.
            Glide.with(getBaseContext()).load(imgUserToChat).apply(new RequestOptions().error(R.drawable.no_img_perfil)).into(imgUser);
            Glide.with(getBaseContext()).load(imgUserToChat).apply(new RequestOptions().error(R.drawable.bg_transparente_2)).into(imgUserTop);
        }


        if(!nombreUserToChat.equals("NO_NOMBRE")){

            // Name and age are joined with a comma, e.g. "Leo" and "30" give "Leo, 30", in both
            // the large and the toolbar title.
            txtNombreEdad.setText(nombreUserToChat + ", " + edadUserToChat);
            txtNombreEdadTop.setText(nombreUserToChat + ", " + edadUserToChat);

        }

        if(!distanciaUserToChat.equals("NO_DISTANCIA")){

            // The distance extra is shown after the prefix "a unos "; otherwise the field keeps
            // its layout text.
            txtDistancia.setText("a unos " + distanciaUserToChat);
        }

    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {

        int maxScroll = appBarLayout.getTotalScrollRange();
        // verticalOffset is 0 when fully expanded and goes down to minus the scroll range when
        // collapsed, so percentage runs from 0 to 1; for a range of 400 and an offset of -120 it
        // is 0.3.
        float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        Log.e("ALPHA: ", "" + percentage);

        // The header image grows from 1.0 when expanded to 1.5 when collapsed, e.g. 1.15 at 0.3.
        imgUserTop.setScaleX((percentage/2.0f)+1.0f);
        imgUserTop.setScaleY((percentage/2.0f)+1.0f);

        // The chat button shrinks from 1.5 to about 1.17 (1.5 - 1/3) at full collapse.
        btnChatear.setScaleX(1.5f - (percentage / 3.0f));
        btnChatear.setScaleY(1.5f - (percentage / 3.0f));

        handleAlphaOnTitle(percentage);
        handleToolbarTitleVisibility(percentage);
    }

    private void handleToolbarTitleVisibility(float percentage) {
        // For example, 0.95 fades the title in once, and the flag stops the fade from restarting
        // on later events above 0.9.
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if(!mIsTheTitleVisible) {
                startAlphaAnimation(txtNombreEdadTop, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }

        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(txtNombreEdadTop, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    private void handleAlphaOnTitle(float percentage) {
        // For example, 0.3 hides the name block; scrolling back under 0.3 shows it again, once per
        // crossing.
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(linearlayoutTitle, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }

        } else {

            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(linearlayoutTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    public static void startAlphaAnimation (View v, long duration, int visibility) {
        // The visibility argument only chooses the direction of the fade; the view's visibility
        // property is never changed.
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        // setFillAfter keeps the final alpha after the animation ends, so a faded-out view stays
        // transparent but keeps taking space and touches.
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }

    private void addNewViewToUser() {

        // Every opening of the screen pushes a new child under the profile owner's id, holding the
        // current uid mapped to the server timestamp, so repeat visits by the same user add more
        // entries.
        rootUserViews.child(iDUserToChat).push().child(currentUserID).setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {

                    // The counter listener is attached only after the write succeeds; if it fails,
                    // no count is shown and viewsListener stays null for onDestroy.
                    viewsListener = rootUserViews.child(iDUserToChat).addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                            // Counts visit entries, not distinct visitors, e.g. three openings by
                            // one user give 3.
                            long nrViews = dataSnapshot.getChildrenCount();

                            Log.e("VIEWS ", dataSnapshot.toString());

                            if(dataSnapshot.exists()){

                                if(layoutNrVisualizaciones.getVisibility() == View.GONE){
                                    layoutNrVisualizaciones.setVisibility(View.VISIBLE);
                                }

                                txtNrVisualizaciones.setText(FormatNumber.format(nrViews));

                            }else{

                                // With no visits recorded, the views row is hidden.
                                layoutNrVisualizaciones.setVisibility(View.GONE);

                            }

                        }

                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {

                        }
                    });
                }
            }
        });
    }

    public void setNumLikes(long numLikes) {
        txtNrLikes.setText(String.valueOf(numLikes));
    }

    private void postLike() {

        // A single read decides the toggle: an existing entry for the current user means unlike,
        // and a missing one means like.
        postLikesRef.child(iDUserToChat).child(currentUserID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists()) {

                    // Unliking removes the entry without an animation or a notification.
                    postLikesRef.child(iDUserToChat).child(currentUserID).removeValue();

                } else {
                    imgBtnLike.animate().scaleY(0.8f).scaleX(0.8f).setDuration(100).withEndAction(new Runnable() {
                        @Override
                        public void run() {

                            // The timestamp is written inside the shrink's end action, so the
                            // button has reached 0.8 before the like is stored.
                            postLikesRef.child(iDUserToChat).child(currentUserID).setValue(ServerValue.TIMESTAMP).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {

                                        // A notification is sent only for a like that was stored
                                        // successfully.
                                        sendLikeNotification();
                                    }
                                }
                            });

                            // Scaling back to 1.0 starts right after the write is issued, without
                            // waiting for it to complete.
                            imgBtnLike.animate().scaleY(1.0f).scaleX(1.0f).setDuration(100);
                        }
                    });
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void sendLikeNotification() {

        // The notification body holds the sender's uid under "fromN" and the type "message" under
        // "typeN".
        HashMap bodyNotification = new HashMap();
        bodyNotification.put("fromN", currentUserID);
        bodyNotification.put("typeN", "message");

        // Pushed under receiver id and then sender id, so each like-unlike-like cycle adds another
        // entry.
        rootNotificationsLike.child(iDUserToChat).child(currentUserID).push().setValue(bodyNotification).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {

                }
            }
        });

    }

    public void setLikeStatus(LikeStatus status, Context context) {
        // The context passed in only resolves the drawable; LIKED shows heart_full and NOT_LIKED
        // shows heart_empty.
        imgBtnLike.setImageDrawable(ContextCompat.getDrawable(context, status == LikeStatus.LIKED ? R.drawable.heart_full : R.drawable.heart_empty));
    }

    private void getLikes() {

        likesListener = postLikesRef.child(iDUserToChat).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                // Likes are keyed by user id, so the child count equals the number of distinct
                // users who liked this profile.
                long numLikes = dataSnapshot.getChildrenCount();

                setNumLikes(numLikes);

                // Setea como "filled" el corazón si el usuario actual ya ha dado like
                if (dataSnapshot.hasChild(currentUserID)) {
                    setLikeStatus(LikeStatus.LIKED, getBaseContext());
                } else {
                    setLikeStatus(LikeStatus.NOT_LIKED, getBaseContext());
                }

                // A profile with no likes has no node at all, so the likes row is hidden; the
                // first like shows it again.
                if(dataSnapshot.exists()) {

                    if(layoutLikes.getVisibility() == View.GONE){
                        layoutLikes.setVisibility(View.VISIBLE);
                    }

                }else{

                        layoutLikes.setVisibility(View.GONE);

                }

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }
}
