/*
 * Hosts the app's main screen: a ViewPager of four fragments (search, chats, likes, profile) tied
 * to a TabLayout and opened on the chats page. onCreate wires everything only after init() has
 * fetched the views, Firebase handles and preferences, so init must run first. A page-scroll
 * listener drives a ValueAnimator by hand, and that animator's update listener paints the pager
 * background and tab indicator. It also counts screen openings in shared preferences to schedule a
 * rating dialog, pushes the device's messaging token to the Realtime Database, and opens a
 * bottom-sheet menu from a button or the options menu.
 */
package bridavo.com.bridavo.vista.main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.PrefDialogoValoraApp;
import bridavo.com.bridavo.vista.MainPagerAdapter;
import bridavo.com.bridavo.vista.fragments.BuscarFragment;
import bridavo.com.bridavo.vista.fragments.ChatsFragment;
import bridavo.com.bridavo.vista.fragments.LikesFragment;
import bridavo.com.bridavo.vista.fragments.ProfileFragment;
import bridavo.com.bridavo.vista.menu.ModalBottomSheet;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

public class MainV2Activity extends AppCompatActivity
{
    /**
     * Milliseconds: 1000 * 5 = 5000.
     */
    public static final int MIN_SESSION_DURATION = 1000 * 5;

    private Toolbar toolbar;
    private FirebaseAuth auth;
    private DatabaseReference rootRef;
    private ImageButton imgBtnMasOpciones;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter adapter;
    /**
     * Never started; its play time is set by hand from the swipe position, so its duration only
     * acts as a scale.
     */
    private ValueAnimator valueAnimator;  //Para cambiar los colores del viewPager
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * prefValorarApp holds whether the rating dialog was answered; prefNrVecesVisto holds how many
     * times this screen was created.
     */
    private SharedPreferences prefValorarApp, prefNrVecesVisto;
    private int nrVecesVisto;
    /**
     * dismissDesdeDialogBtn lets the dismiss listener tell a button close from a cancel; it starts
     * false and only the two dialog buttons set it true.
     */
    private boolean appValorada, dismissDesdeDialogBtn = false;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mainv2);

        // Must run before anything below: every field used later, including the preferences read
        // next, is assigned there.
        init();

        // Both reads fall back when the key is absent: false means the dialog was never answered,
        // 0 means no recorded openings.
        appValorada = prefValorarApp.getBoolean("diagvisto_id", false);
        nrVecesVisto = prefNrVecesVisto.getInt("diagNR_id", 0);

        Log.e("MAIN", "APP VALORADA "+appValorada+" / NR VECES APP ABIERTA: "+nrVecesVisto);

        if(!appValorada)  //Está a falso por defecto
        {
            //guarda el contador incrementado porque ha abierto la app
            PrefDialogoValoraApp.guardarNrVecesVisto(prefNrVecesVisto, nrVecesVisto + 1);

            // The count was read before being incremented, so the dialog is scheduled only when
            // the stored value was exactly 10; the first opening reads 0, so with nothing else
            // writing this key it fires on the eleventh. A value past 10 never matches again
            // unless something writes a lower one, as the dialog's dismiss listener does.
            if(nrVecesVisto == 10)
            {
                // Kept in a field so onDestroy can drop the pending post; it stays null when no
                // dialog is scheduled.
                handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mostrarDialogoValorarApp();
                    }
                }, 3000);  //esperar 3 seg para mostrar el dialog
            }
        }


        firebaseAnalytics.logEvent("MAIN", null);

        // Asynchronous: the database write happens later, in its completion callback.
        actualizarTokenNotification();

        addFragments();
        setSupportActionBar(toolbar);

        // getCurrentUser() returns null when no one is signed in, so this line needs a signed-in
        // user to get past it without throwing.
        Log.e("MAIN ID: ", auth.getCurrentUser().getUid());

        // Tabs are built from the adapter's pages, so addFragments must already have run; the
        // icons below are set by index in that same order.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        // With four pages a limit of 4 keeps every fragment alive while swiping instead of
        // recreating the far ones.
        viewPager.setOffscreenPageLimit(4);

        //Establecer íconos
        tabLayout.getTabAt(0).setIcon(R.drawable.selector_busqueda);
        tabLayout.getTabAt(1).setIcon(R.drawable.selector_chat);
        tabLayout.getTabAt(2).setIcon(R.drawable.selector_corazones);
        tabLayout.getTabAt(3).setIcon(R.drawable.account_selector);

        //Iniciar viewpager con chats activity
        viewPager.setCurrentItem(1);

        // A duration of 1,000,000,000 ms lets onPageScrolled map a page offset straight to play
        // time: position 0 with offset 0.5 gives 500,000,000 ms, half the animation.
        valueAnimator.setDuration(1000000000);

        // Keeps the tab indicator following a finger swipe; the tab listener below covers the
        // other direction, moving the pager when a tab is tapped.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // Each selection logs one analytics event keyed by the tab's position.
                switch (tab.getPosition())
                {
                    case 0:
                        Log.e("FRAG: ", "BUSQUEDA");
                        firebaseAnalytics.logEvent("BUSQUEDA", null);
                        break;

                    case 1:
                        Log.e("FRAG: ", "CHAT");
                        firebaseAnalytics.logEvent("CHAT", null);
                        break;

                    case 2:
                        Log.e("FRAG: ", "PERFIL");
                        firebaseAnalytics.logEvent("LIKES", null);
                        break;

                    case 3:
                        Log.e("FRAG: ", "PERFIL");
                        firebaseAnalytics.logEvent("PERFIL", null);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });


        //Al deslizar el fragment, animar color de tab y background
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // position is the left page of the pair on screen, so this covers swipes between
                // pages 0 and 1 and between 2 and 3; the play time is (position + positionOffset)
                // scaled by the duration.
                if(position==0 || position==2) {  //Solo anima al deslizar desde la página 0 o la 2
                    valueAnimator.setCurrentPlayTime((long) ((position + positionOffset) * 1000000000));
                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both views get the same interpolated color; init builds the animator with the
                // same color resource at each end, so every frame yields that color.
                viewPager.setBackgroundColor((Integer) animation.getAnimatedValue());
                tabLayout.setSelectedTabIndicatorColor((Integer) animation.getAnimatedValue());
            }
        });

        // The toolbar button and the options-menu item both open the same bottom sheet.
        imgBtnMasOpciones.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lanzarSBDialog();
            }
        });

    }

    private void init()
    {
        auth = FirebaseAuth.getInstance();
        rootRef = FirebaseDatabase.getInstance().getReference();
        imgBtnMasOpciones = (ImageButton) findViewById(R.id.imgBtnMasOpciones);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        viewPager = (ViewPager) findViewById(R.id.pager);
        adapter = new MainPagerAdapter(getSupportFragmentManager());
        // ArgbEvaluator interpolates each color channel between the start and end values; here
        // both come from R.color.color_prueba.
        valueAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                getResources().getColor(R.color.color_prueba),
                getResources().getColor(R.color.color_prueba));

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setMinimumSessionDuration(MIN_SESSION_DURATION);  //duración de sesión por +5seg

        // Two separate preference files: one for whether the rating dialog was answered, one for
        // the opening count.
        prefValorarApp = getSharedPreferences("DialogoVisto_prefs", MODE_PRIVATE);
        prefNrVecesVisto = getSharedPreferences("DialogoNR_prefs", MODE_PRIVATE);

    }

    private void addFragments()
    {
        // Insertion order sets page indices 0 search, 1 chats, 2 likes, 3 profile; the icons, the
        // start page, onBackPressed and the tab listener all rely on it.
        adapter.addFragment(new BuscarFragment());
        adapter.addFragment(new ChatsFragment());
        adapter.addFragment(new LikesFragment());
        adapter.addFragment(new ProfileFragment());
    }

    private void setDemoFragmentParams(int position, float value)
    {
        LinearLayout tabView = (LinearLayout)((LinearLayout)tabLayout.getChildAt(0)).getChildAt(position);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabView.getLayoutParams();
        params.weight = value;  //define el tamaño del fragment segun su valor
        params.width = LinearLayout.LayoutParams.WRAP_CONTENT;  //Que abarque todo el contenido
        tabView.setLayoutParams(params);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // Only the more-options item is handled here; any other id goes to the superclass.
        if(id == R.id.menuMasOpciones)
        {
            lanzarSBDialog();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void lanzarSBDialog()
    {
        // A new sheet instance is created on every call and shown through the support fragment
        // manager.
        ModalBottomSheet mbs = new ModalBottomSheet();
        mbs.setShowsDialog(true);  //Para que se lance un Dialog entre la act actual (chats) y ModalBS
        mbs.show(getSupportFragmentManager(), mbs.getTag());
    }

    @Override
    public void onBackPressed()
    {
        // Back from any page other than chats returns to chats instead of leaving; only from chats
        // does the activity finish.
        if(tabLayout.getSelectedTabPosition() == 1)  //si está en chats
            super.onBackPressed();
        else
            viewPager.setCurrentItem(1);

    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // handler is set only when the rating dialog was scheduled, hence the null check; passing
        // null removes every pending post.
        if(handler != null)
            handler.removeCallbacksAndMessages(null);  //el dialog no se muestra sobre una act destruida
    }

    private void actualizarTokenNotification()
    {
        // Fetches the Firebase instance ID asynchronously and stores its token under
        // Usuarios/<uid>/token_notification. A failed task writes nothing, and a null result or
        // signed-out user is caught by the NullPointerException handler and ignored.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
        {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task)
            {
                if(task.isSuccessful())
                {
                    try
                    {
                        String token = task.getResult().getToken();

                        rootRef.child("Usuarios").child(auth.getCurrentUser().getUid())
                                .child("token_notification").setValue(token);

                    }
                    catch (NullPointerException npe)
                    {
                        npe.getStackTrace();
                        npe.getMessage();
                    }
                }
            }
        });
    }


    private void mostrarDialogoValorarApp()
    {
        // Builds the rating dialog from a custom layout; both buttons and the dismiss listener
        // reach the dialog through final locals.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainV2Activity.this);

        View vistaDialog = getLayoutInflater().inflate(R.layout.custom_dialog_pedir_valoracion, null);
        builder.setView(vistaDialog);

        final AlertDialog dialog = builder.create();
        // Transparent window background so only the inflated layout's own drawing shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final RatingBar rBar = (RatingBar) vistaDialog.findViewById(R.id.rbarValoracion);

        Button btnDialogValorarApp = (Button) vistaDialog.findViewById(R.id.btnDialogValorarApp);
        Button btnNoVolverMostrarDiag = (Button) vistaDialog.findViewById(R.id.btnDialogNoVolverMostrarDialogValoracion);

        btnDialogValorarApp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {

                // Set before dismiss so the dismiss listener, which runs however the dialog
                // closes, sees a button close and leaves the count alone.
                dismissDesdeDialogBtn = true;
                dialog.dismiss();

                PrefDialogoValoraApp.guardarDialogoVisto(prefValorarApp, true);  //ya no se mostrará el diag
                valorarApp(); //lanza intv a Play Store para qe valore

            }
        });

        btnNoVolverMostrarDiag.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same flag-then-dismiss order as the rate button, but without opening the store.
                dismissDesdeDialogBtn = true;
                dialog.dismiss();

                PrefDialogoValoraApp.guardarDialogoVisto(prefValorarApp, true);  //ya no se mostrará el diag
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog) {

                //Detecta si el dialog es dismixed desde el listener o si lo canceló
                if(!dismissDesdeDialogBtn) //si lo canceló o cerró haciendo click fuera del dialog...
                    PrefDialogoValoraApp.guardarNrVecesVisto(prefNrVecesVisto, 6);  //para que vuelva a salir tras unas aperturas más
            }
        });

        // Started before show(), so the fill is already running when the dialog appears.
        cambiarProgress(rBar);  //para que al entrar vaya subiendo de a poquito el rating de la rbar...

        dialog.show();
    }

    //Envía intent a Google Play para valorar la app
    public void valorarApp()
    {
        // The market: scheme is handled by the Play Store app; if no installed activity takes it,
        // the exception is caught and only logged, so the button just closes the dialog.
        Uri uri = Uri.parse("market://details?id=" +getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        }
        catch(ActivityNotFoundException anf)
        {
            anf.printStackTrace();
        }
    }

    private void cambiarProgress(final RatingBar rBar)
    {
        // Animates the RatingBar's progress property from its current value to 20 more over two
        // seconds, speeding up toward the end; from 0 it runs 0 to 20.
        int progresoInicial = rBar.getProgress(); //progreso de la rbar es 0 por defecto, por lo que el actual es el inicial
        final int nuevoProgreso = progresoInicial + 20; //incrementa el progreso inicial en 20

        ObjectAnimator objectAnimator = ObjectAnimator.ofInt(rBar, "progress", progresoInicial, nuevoProgreso);
        objectAnimator.setDuration(2000);  //2seg para que la barra se suba
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();

        // The animator keeps writing intermediate values each frame after this and finishes on the
        // same number.
        rBar.setProgress(nuevoProgreso);

        //Proporciona un listener en el objectAnimator para que el rating bar se agrande con una animación
        objectAnimator.addListener(new AnimatorListenerAdapter()
        {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                rBar.animate().scaleX(1.2f).scaleY(1.2f).setDuration(100)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                rBar.animate().scaleX(1.0f).scaleY(1.0f);
                            }
                        });
            }
        });
    }

}
