/*
 * Shows one image full screen with pinch zoom: it binds the PhotoView, sets its zoom levels, then
 * has Glide load the URL passed in the intent's "img_ver" extra, using a bundled placeholder when
 * no URL is given or loading fails.
 */
package bridavo.com.bridavo.vista.profile;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bridavo.com.bridavo.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import uk.co.senab.photoview.PhotoView;

public class VerIMGActivity extends AppCompatActivity {

    private PhotoView imgVerIMG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_img);

        // Must run before the scale calls, since the field is null until findViewById assigns it.
        init();

        imgVerIMG.setMaximumScale(5.0f);
        imgVerIMG.setMediumScale(3.0f);

        // "NO_IMG" is returned when the extra is missing, and selects the placeholder branch.
        String imgUrl = getIntent().getExtras().getString("img_ver","NO_IMG");

        if (!imgUrl.equals("NO_IMG")){
            Glide.with(getBaseContext())
                    .load(imgUrl)
                    .apply(new RequestOptions()
                            .error(R.drawable.no_img_user_profile))
                    .into(imgVerIMG);
        }else {
            Glide.with(getBaseContext())
                    .load(R.drawable.no_img_user_profile)
                    .apply(new RequestOptions()
                            .error(R.drawable.no_img_user_profile))
                    .into(imgVerIMG);
        }


    }

    private void init(){
        imgVerIMG = (PhotoView)findViewById(R.id.imgVerIMG);
    }

}
