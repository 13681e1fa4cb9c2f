/*
 * Runs a three-page swipeable intro whose buttons depend on the "KEY_INTRO" extra that started it.
 * onCreate first looks up the views in init, then picks which of two buttons shows, fills the
 * pager with three slide fragments and ties the dot tabs to it. Each page change rewrites both
 * button labels and scales the background image. The container's animated background runs only
 * between onResume and onPause. From the last page, Next records the intro as seen and opens
 * login, while the other button just closes this screen.
 */
package bridavo.com.bridavo.vista.introslider;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bridavo.com.bridavo.R;
import bridavo.com.bridavo.util.Act;
import bridavo.com.bridavo.util.PrefIntroSlider;
import bridavo.com.bridavo.vista.cuenta.LoginActivity;
import bridavo.com.bridavo.vista.introslider.fragments.FragmentSlide1;
import bridavo.com.bridavo.vista.introslider.fragments.FragmentSlide2;
import bridavo.com.bridavo.vista.introslider.fragments.FragmentSlide3;

import com.bumptech.glide.Glide;

public class IntroSliderActivity extends AppCompatActivity {
    private Act act;
    private SharedPreferences prefIntro;

    private ViewPager viewPager;
    private MyPagerAdapter viewPagerAdapter;
    private TabLayout tabDots;
    private Button btnNext, btnVolverVerIntro;
    private RelativeLayout relativeLayout;

    /**
     * Holds the KEY_INTRO extra, or "NADA" when the intent has no extras or no such key.
     */
    private String stringExtra;

    private AnimationDrawable animationBG;
    private ImageView imgBG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_slider);
        // init must run first, because the switch below and every later step use the views it
        // looks up.
        init();
        try {
            // getExtras() returns null when the launching intent had no extras, so this chain
            // throws; the catch then uses the same "NADA" value as a missing key.
            stringExtra = getIntent().getExtras().getString("KEY_INTRO", "NADA");
        } catch (NullPointerException e) {
            e.getMessage();
            e.getStackTrace();
            stringExtra = "NADA";
        }

        // "SPLASH" and unknown values show Next, which ends at login, and "MENU" shows only the
        // second button, which ends by closing. The default case leaves the second button's
        // visibility as the layout sets it.
        switch (stringExtra) {
            case "SPLASH":
                btnNext.setVisibility(View.VISIBLE);
                btnVolverVerIntro.setVisibility(View.GONE);
                break;
            case "MENU":
                btnVolverVerIntro.setVisibility(View.VISIBLE);
                btnNext.setVisibility(View.GONE);
                break;
            default:
                btnNext.setVisibility(View.VISIBLE);
        }

        // Fragments are added before setAdapter, so the pager and the dot tabs see all three pages
        // from the start.
        addFragments();

        viewPager.setAdapter(viewPagerAdapter);
        // A limit of 4 on each side is more than the three pages, so every slide fragment stays
        // created while swiping.
        viewPager.setOffscreenPageLimit(4);
        tabDots.setupWithViewPager(viewPager, true);
        Glide.with(getBaseContext()).load(R.drawable.bridavo_bg).into(imgBG);


        //  CAMBIO DE TEXTO EN EL BOTON Y ANIMACION DE BACKGROUND DINAMICA
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // With three pages, getCount() - 1 is 2, so only the third page shows the start
                // label and "Finalizar".
                if (position == viewPagerAdapter.getCount() - 1) {
                    //  LAST PAGE
                    btnNext.setText(getString(R.string.start));
                } else {
                    //  OTHER PAGES
                    btnNext.setText(getString(R.string.next));
                }

                // Texto de Btn Volver a Ver Intro
                if (position == viewPagerAdapter.getCount() - 1) {
                    //  LAST PAGE
                    btnVolverVerIntro.setText("Finalizar");
                } else {
                    //  OTHER PAGES
                    btnVolverVerIntro.setText(getString(R.string.next));
                }

                //Animacion BG Dinamico
                switch (position) {
                    // The targets are absolute, so going back shrinks the image again. For
                    // example, page 2 to page 1 animates from 1.4 to 1.2 over 300 ms. A position
                    // without a case leaves the scale unchanged.
                    case 0:
                        imgBG.animate().scaleY(1.0f).scaleX(1.0f).setDuration(300);
                        break;
                    case 1:
                        imgBG.animate().scaleY(1.2f).scaleX(1.2f).setDuration(300);
                        break;
                    case 2:
                        imgBG.animate().scaleY(1.4f).scaleX(1.4f).setDuration(300);
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

    }

    private void init() {
        prefIntro = getSharedPreferences("introSlider_prefs", MODE_PRIVATE);

        act = new Act(this);

        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPagerAdapter = new MyPagerAdapter(getSupportFragmentManager());
        tabDots = (TabLayout) findViewById(R.id.tab_layoutPerfil);
        btnNext = (Button) findViewById(R.id.btn_next);
        btnVolverVerIntro = (Button) findViewById(R.id.btn_next_VerIntro);


        relativeLayout = (RelativeLayout) findViewById(R.id.activity_intro);
        // The cast needs the layout's background to be an AnimationDrawable, or this line throws
        // ClassCastException. The 3500 ms fades blend each frame into the next.
        animationBG = (AnimationDrawable) relativeLayout.getBackground();
        animationBG.setEnterFadeDuration(3500);
        animationBG.setExitFadeDuration(3500);

        imgBG = (ImageView) findViewById(R.id.imgBGIMGSlider);
    }

    private void addFragments() {
        viewPagerAdapter.addFragments(new FragmentSlide1());
        viewPagerAdapter.addFragments(new FragmentSlide2());
        viewPagerAdapter.addFragments(new FragmentSlide3());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Started here and stopped in onPause, so the background animates only while the screen is
        // in the foreground.
        if (animationBG != null && !animationBG.isRunning()) {
            // onResume, Inicio la animación en el RelativeLayout
            animationBG.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (animationBG != null && animationBG.isRunning()) {
            // onPause Se detiene la animación.
            animationBG.stop();
        }
    }

    /**
     * Has the public View-parameter signature that an XML android:onClick handler needs. On page
     * 0, getItem gives 1 and the pager moves. On page 2 of 3 it gives 3, which is not below
     * getCount(), so login opens.
     */
    public void btnNextClick(View view) {
        //Tomamos la página actual y el incremento al siguiente % Bullets(los circulitos)
        int item = getItem();
        if (item < viewPagerAdapter.getCount()) {
            viewPager.setCurrentItem(item);
        } else {
            lanzarLoginScreen();
        }
    }

    //En la misma logica de btnNextClick (Siguiente) creamos otro que simplemente cierra la Screen.
    public void btnNextClickVolverVerIntro(View view) {
        int item = getItem();
        if (item < viewPagerAdapter.getCount()) {
            viewPager.setCurrentItem(item);
        } else {
            finish();
        }
    }

    /**
     * Index one past the current page. It equals getCount() on the last page, which both click
     * handlers treat as the end.
     */
    private int getItem() {
        return viewPager.getCurrentItem() + 1;
    }

    private void lanzarLoginScreen() {
        //Guardando estado de pase de Intro Slider True
        PrefIntroSlider.guardarSesion(prefIntro, true);
        act.lanzaAct(LoginActivity.class);
        this.finish(); // para no tener un ciclo retornable
    }

}
