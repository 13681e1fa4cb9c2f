package bridavo.com.bridavo.vista.menu.opciones;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.RadioGroup;

import bridavo.com.bridavo.R;

/**
 * Ajustes de búsqueda: el género que muestran las pantallas de búsqueda, guardado en
 * "interesesGenero_prefs" con la clave sexo_id ("Mujer" por defecto, como lo leen ellas).
 */
public class AjustesActivity extends AppCompatActivity {

    private RadioGroup rgGenero;
    private SharedPreferences prefSexo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ajustes);

        init();

        //Marcamos el género guardado
        if (prefSexo.getString("sexo_id", "Mujer").equals("Hombre")) {
            rgGenero.check(R.id.rbAjustesHombre);
        } else {
            rgGenero.check(R.id.rbAjustesMujer);
        }

        //Se guarda en cuanto se elige
        rgGenero.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                String sexo = checkedId == R.id.rbAjustesHombre ? "Hombre" : "Mujer";
                prefSexo.edit().putString("sexo_id", sexo).apply();
            }
        });
    }

    /*Vinculamos a la aplicacion los componentes*/
    private void init() {
        prefSexo = getSharedPreferences("interesesGenero_prefs", MODE_PRIVATE);
        rgGenero = findViewById(R.id.rgAjustesGenero);
    }
}
