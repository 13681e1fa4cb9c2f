package bridavo.com.bridavo.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Lanza otras actividades desde la actividad con la que se creó.
 */
public class Act {

    private Activity activity;

    public Act(Activity activity){
        this.activity=activity;
    }

    /*Método que abre la actividad indicada*/
    public void lanzaAct(Class<?> clase){
        activity.startActivity(new Intent(activity, clase));
    }
}
