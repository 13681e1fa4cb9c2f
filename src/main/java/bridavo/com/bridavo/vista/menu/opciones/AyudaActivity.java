package bridavo.com.bridavo.vista.menu.opciones;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import bridavo.com.bridavo.R;

/**
 * Muestra el texto de ayuda de la aplicación.
 */
public class AyudaActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ayuda);
    }
}
