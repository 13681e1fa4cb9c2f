/*
 * Robolectric tests of the profile screens: editing one's own interests and photos, visiting
 * another user's profile, and viewing one picture full-screen. Photo upload is driven by hand
 * through the shadow activity: a click starts a gallery Intent, the test feeds back a file URI,
 * reads the uCrop Intent the screen starts next, and feeds back a crop file, so each step must
 * follow the Intent that the previous one produced. pasa() advances the main looper by 500 ms
 * after each action, and Datos.valor reads stored values back by slash path. All users are created
 * in Madrid, España, so the location paths in the checks are fixed.
 */
package bridavo.com.bridavo.vista.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.chat.ChatActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Editar perfil, visitar un perfil y ver una foto. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Root reference, used to write data directly as if another client had changed it.
     */
    private DatabaseReference raiz;

    @Before
    public void setUp() {
        Datos.limpiar();
        raiz = FirebaseDatabase.getInstance().getReference();
    }

    // Intereses (botón solo si cambian); fotos: galería -> uCrop -> Storage -> URL; pulsación larga borra
    @Test
    public void editarPerfil() throws IOException {
        String yo = usuario("Luis", "Hombre");
        EditProfileActivity editar = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        pasa();
        EditText intereses = editar.findViewById(R.id.txtEditarPerfilMisIntereses);
        View guardar = editar.findViewById(R.id.btnEditarPerfilSaveIntereses);
        assertFalse(guardar.isEnabled());
        intereses.setText("Senderismo");
        guardar.performClick();
        pasa();
        assertEquals("Senderismo", Datos.valor("Usuarios/" + yo + "/intereses"));
        assertEquals("Intereses actualizados correctamente.", ShadowToast.getTextOfLatestToast());
        // Once saved, the field equals the stored value, so the button is off again.
        assertFalse(guardar.isEnabled());

        // Galería cancelada: no se recorta nada
        ShadowActivity sombra = shadowOf(editar);
        editar.findViewById(R.id.cardVEditPerfilIMGPerfile).performClick();
        pasa();
        // Returning RESULT_CANCELED with no data from the gallery must not start uCrop.
        sombra.receiveResult(sombra.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(sombra.getNextStartedActivity());

        String foto = subirFoto(editar, R.id.cardVEditPerfilIMGPerfile, "Usuarios/" + yo + "/imagen");
        assertTrue(foto.endsWith("ImagenesPerfil/" + yo + ".jpg"));
        // The profile picture URL is copied to the country/city/gender index as well as to the
        // user node.
        assertEquals(foto, Datos.valor("Paises/España/Madrid/Hombre/" + yo + "/imagen"));
        String foto1 = subirFoto(editar, R.id.cardVEditPerfilIMG1, "Usuarios/" + yo + "/imagenesCuenta/IMG_1");
        // Account pictures go to a per-user folder, one file per slot name.
        assertTrue(foto1.endsWith("ImagenesCuentaUsuario/" + yo + "/IMG_1.jpg"));
        // Si la subida falla (el recorte no se puede leer), el diálogo se cierra y se avisa
        editar.findViewById(R.id.cardVEditPerfilIMG2).performClick();
        pasa();
        sombra.receiveResult(sombra.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(archivo("galeria.jpg", new byte[]{1}))));
        // The crop result names a file that does not exist in the cache dir, so the upload cannot
        // read it.
        sombra.receiveResult(abre(editar, UCropActivity.class), Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(new File(editar.getCacheDir(), "no-existe.jpg"))));
        pasa();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Se ha producido un error. Por favor, vuelve a intentarlo.", ShadowToast.getTextOfLatestToast());
        // No value under IMG_2 shows that the failed upload left the database untouched.
        assertNull(Datos.valor("Usuarios/" + yo + "/imagenesCuenta/IMG_2"));

        editar.findViewById(R.id.cardVEditPerfilIMGPerfile).performLongClick();
        editar.findViewById(R.id.cardVEditPerfilIMG1).performLongClick();
        pasa();
        // Two idle rounds give 1 s of simulated time for both deletions, profile and IMG_1.
        pasa();
        assertEquals("NO_IMG", Datos.valor("Usuarios/" + yo + "/imagen"));
        assertEquals("NO_IMG", Datos.valor("Paises/España/Madrid/Hombre/" + yo + "/imagen"));
        // IMG_1 was the only account picture, so removing it removes the whole imagenesCuenta
        // node, while the profile picture becomes the NO_IMG string in both places.
        assertNull(Datos.valor("Usuarios/" + yo + "/imagenesCuenta"));
        // The stored URLs are file URIs here, so the uploaded files can be checked on disk.
        assertFalse(new File(Uri.parse(foto).getPath()).exists());
        assertFalse(new File(Uri.parse(foto1).getPath()).exists());
        // The account pictures layout is gone once no picture is left.
        assertEquals(View.GONE, editar.findViewById(R.id.layoutEditProfileIMG).getVisibility());
    }

    // Toca la foto, elige una imagen y devuelve el recorte de uCrop; da lo guardado en ruta
    private static String subirFoto(EditProfileActivity editar, int tarjeta, String ruta) throws IOException {
        ShadowActivity sombra = shadowOf(editar);
        editar.findViewById(tarjeta).performClick();
        pasa();
        Intent galeria = sombra.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, galeria.getAction());
        // One-byte dummy contents; only the URIs matter, and galeria.jpg is overwritten on each
        // call.
        Uri elegida = Uri.fromFile(archivo("galeria.jpg", new byte[]{1}));
        sombra.receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(elegida));
        Intent recorte = abre(editar, UCropActivity.class);
        // uCrop must receive exactly the URI chosen in the gallery.
        assertEquals(elegida, recorte.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        sombra.receiveResult(recorte, Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(archivo("recorte.jpg", new byte[]{2}))));
        pasa();
        // Returns whatever is stored at ruta after the upload; null would mean nothing was saved.
        return (String) Datos.valor(ruta);
    }

    // Datos y fotos del visitado, la visita contada, el like de ida y vuelta, y el chat
    @Test
    public void visitarPerfil() {
        String ana = usuario("Ana", "Mujer");
        raiz.child("Usuarios").child(ana).child("intereses").setValue("Cine");
        raiz.child("Usuarios").child(ana).child("imagenesCuenta/IMG_1").setValue("file:///fotos/ana1.jpg");
        String yo = usuario("Luis", "Hombre");
        // The age and distance shown come from these extras: "27" becomes "Ana, 27" and "2.1km"
        // becomes "a unos 2.1km".
        Intent intent = new Intent().putExtra("FRINED_USER_ID", ana)
                .putExtra("FRINED_USER_NOMBRE", "Ana").putExtra("FRINED_USER_IMG", "NO_IMG")
                .putExtra("FRINED_USER_EDAD", "27").putExtra("FRINED_USER_DISTANCIA", "2.1km");
        ActivityController<ProfileToVisitActivity> control = Robolectric.buildActivity(ProfileToVisitActivity.class, intent).setup();
        ProfileToVisitActivity perfil = control.get();
        pasa();
        assertEquals("Ana, 27", texto(perfil, R.id.txtProfileToVisitNombreUsuario));
        assertEquals("a unos 2.1km", texto(perfil, R.id.txtProfileToVisitDistancia));
        assertEquals("Cine", texto(perfil, R.id.txtProfileToVisitIntereses));
        Map<?, ?> visitas = (Map<?, ?>) Datos.valor("Visualizaciones/" + ana);
        assertEquals(1, visitas.size());
        // Each visit is one push child under Visualizaciones/ana, whose field named after the
        // visitor holds a Long.
        assertTrue(((Map<?, ?>) visitas.values().iterator().next()).get(yo) instanceof Long);
        assertEquals("1", texto(perfil, R.id.txtNrVisualizacionesProfileToVisit));

        ImageView like = perfil.findViewById(R.id.imgBtnProfileToVisitDarLike);
        like.performClick();
        pasa();
        assertTrue(Datos.valor("Likes/" + ana + "/" + yo) instanceof Long);
        Map<?, ?> avisos = (Map<?, ?>) Datos.valor("NotificationsLike/" + ana + "/" + yo);
        assertEquals(1, avisos.size());
        // The like notification records the sender under fromN.
        assertEquals(yo, ((Map<?, ?>) avisos.values().iterator().next()).get("fromN"));
        assertEquals("1", texto(perfil, R.id.txtNrLikesProfileToVisit));
        assertEquals(R.drawable.heart_full, shadowOf(like.getDrawable()).getCreatedFromResId());
        like.performClick();
        pasa();
        // The second click undoes the like; Likes/ana had one child, so it reads null, but the
        // notification stays.
        assertNull(Datos.valor("Likes/" + ana));
        assertEquals(1, ((Map<?, ?>) Datos.valor("NotificationsLike/" + ana + "/" + yo)).size());
        // With zero likes the count layout is hidden.
        assertEquals(View.GONE, perfil.findViewById(R.id.layoutLikesProfileToVisit).getVisibility());
        assertEquals(R.drawable.heart_empty, shadowOf(like.getDrawable()).getCreatedFromResId());

        perfil.findViewById(R.id.imgBtnProfileToVisitCHATEAR).performClick();
        // The chat is opened with the visited user's id under the same extra key.
        assertEquals(ana, abre(perfil, ChatActivity.class).getStringExtra("FRINED_USER_ID"));
        perfil.findViewById(R.id.crdViewProfileToVisitIMG1).performClick();
        pasa();
        // Tapping the first picture opens the viewer with its stored URL in img_ver.
        assertEquals("file:///fotos/ana1.jpg", abre(perfil, VerIMGActivity.class).getStringExtra("img_ver"));

        // Cerrado el perfil, lo que cambie de Ana ya no llega a la pantalla
        control.pause().stop().destroy();
        int toasts = ShadowToast.shownToastCount();
        raiz.child("Usuarios").child(ana).removeValue();
        pasa();
        // No new toast after Ana's node is removed shows that the destroyed screen no longer
        // reacts to her data.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    // La foto pedida (un PNG de 4x2); si no carga, la imagen por defecto (cuadrada)
    @Test
    public void verFoto() throws Exception {
        File png = archivo("foto.png", Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAQAAAACCAIAAADwyuo0AAAAEElEQVR4nGP4z8AARwzIHABvqgf5gNwAKAAAAABJRU5ErkJggg=="));
        Drawable foto = verImagen(Uri.fromFile(png).toString());
        // Width twice the height checks that the decoded file itself was shown.
        assertEquals(foto.getIntrinsicWidth(), 2 * foto.getIntrinsicHeight());
        Drawable porDefecto = verImagen("file:///no/existe.png");
        // A URI that does not load yields the default image, whose width equals its height.
        assertEquals(porDefecto.getIntrinsicWidth(), porDefecto.getIntrinsicHeight());
    }

    // Abre el visor y espera a que Glide ponga la imagen en el PhotoView
    private static Drawable verImagen(String img) throws InterruptedException {
        Intent intent = new Intent().putExtra("img_ver", img);
        ImageView foto = Robolectric.buildActivity(VerIMGActivity.class, intent).setup().get().findViewById(R.id.imgVerIMG);
        // Glide loads off the main thread, so this polls up to 100 times at 50 ms, about 5 s,
        // idling the main looper each time to deliver the result; it returns null if nothing
        // arrived.
        for (int i = 0; i < 100 && foto.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return foto.getDrawable();
    }

    // La pantalla que se abrió, que ha de ser de esa clase
    private static Intent abre(Activity a, Class<?> clase) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Fails when the next started Intent targets another class; a null Intent throws instead.
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String usuario(String alias, String genero) {
        return Datos.usuario(Datos.correoNuevo(), alias, genero, "1-1-1990", "España", "Madrid", 40.0, -3.7);
    }

    private static File archivo(String nombre, byte[] contenido) throws IOException {
        // Files go in the app cache dir and replace any file of the same name.
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), nombre);
        Files.write(f.toPath(), contenido);
        return f;
    }

    private static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void pasa() {
        // Runs the main-looper tasks due within the next 500 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
