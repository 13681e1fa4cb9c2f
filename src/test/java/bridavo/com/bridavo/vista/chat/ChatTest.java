/*
 * Tests the chat list tab of MainV2Activity and ChatActivity. The data lives in the Firebase
 * Realtime Database paths the app uses: Contacts/Saved, Contacts/Locked, Messages, Notifications,
 * UsuariosReportados, Usuarios and Paises. Each test clears the data through Datos.limpiar and
 * seeds Ana-like users plus Luis through usuario. Chat history is written with mensaje, and pasa
 * advances the main looper so database callbacks and layout run before each assertion. abrirChat
 * opens ChatActivity with the extras that the list and the cards put on their intents.
 */
package bridavo.com.bridavo.vista.chat;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import bridavo.com.bridavo.Datos;
import bridavo.com.bridavo.R;
import bridavo.com.bridavo.vista.main.MainV2Activity;
import bridavo.com.bridavo.vista.profile.ProfileToVisitActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Lista de chats y chat, entre Luis (yo) y Ana, a 2,1 km. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Root of the default database, taken again after every clear so paths are written from the
     * top.
     */
    private DatabaseReference raiz;

    @Before
    public void setUp() {
        Datos.limpiar();
        raiz = FirebaseDatabase.getInstance().getReference();
    }

    // Vacía al empezar; luego una fila por chat guardado con alias y último mensaje, que abre el chat;
    // el chat de una cuenta borrada se quita
    @Test
    public void listaDeChats() {
        // Luis is seeded last, and the tests treat him as the signed-in user whose paths are
        // Contacts/Saved/yo and Messages/yo.
        String ana = usuario("Ana", "1-1-1990");
        String yo = usuario("Luis", "1-1-1990");
        ActivityController<MainV2Activity> control = Robolectric.buildActivity(MainV2Activity.class).setup();
        MainV2Activity main = control.get();
        pasa();
        // With no saved chats, the empty view shows and the loading view is gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.whieSpaceChatUsuariosBloqueados).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.cargandoDatosFragmentChat).getVisibility());
        // Al volver a la pestaña, el vacío sigue por encima del cargando
        control.pause().stop().restart().resume();
        pasa();
        View vacio = main.findViewById(R.id.whieSpaceChatUsuariosBloqueados);
        assertSame(vacio, Datos.delante(vacio));

        raiz.child("Contacts/Saved").child(yo).child(ana).setValue("ON");
        mensaje(yo, ana, yo, "Hola Ana", "01/02/2024 - 10:00");
        mensaje(yo, ana, ana, "¿Qué tal?", "01/02/2024 - 10:05");
        // Un chat con alguien que ya no está en Usuarios se borra
        raiz.child("Contacts/Saved").child(yo).child("borrado").setValue("ON");
        pasa();
        assertNull(Datos.valor("Contacts/Saved/" + yo + "/borrado"));
        assertEquals(View.GONE, main.findViewById(R.id.whieSpaceChatUsuariosBloqueados).getVisibility());
        RecyclerView lista = main.findViewById(R.id.chatsList);
        // Only Ana's row remains, and it shows her later message as the last one.
        assertEquals(1, lista.getChildCount());
        View fila = lista.getChildAt(0);
        assertEquals("Ana", texto(fila, R.id.txt_users_nombre_profile));
        assertEquals("¿Qué tal?", texto(fila, R.id.txt_user_mensaje));
        assertEquals("01/02/2024 - 10:05", texto(fila, R.id.txtFechaMensaje));

        fila.performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ana, chat.getStringExtra("FRINED_USER_ID"));
        assertEquals("Ana", chat.getStringExtra("FRINED_USER_NOMBRE"));
        assertEquals("NO_IMG", chat.getStringExtra("FRINED_USER_IMG"));
    }

    // Con muchos chats, las filas reutilizadas al desplazar muestran y abren solo su contacto
    @Test
    public void listaLargaDeChats() {
        // Maps alias to uid; HashMap iteration order is arbitrary, so the contacts are saved in no
        // fixed order.
        Map<String, String> ids = new HashMap<>();
        for (int i = 0; i < 15; i++) {
            ids.put("C" + i, usuario("C" + i, "1-1-1990"));
        }
        String yo = usuario("Luis", "1-1-1990");
        for (String id : ids.values()) {
            raiz.child("Contacts/Saved").child(yo).child(id).setValue("ON");
            mensaje(yo, id, id, "Hola", "01/02/2024 - 10:00");
        }
        MainV2Activity main = Robolectric.buildActivity(MainV2Activity.class).setup().get();
        pasa();
        RecyclerView lista = main.findViewById(R.id.chatsList);
        // Scrolling far past the end of the 15 rows forces rows to be recycled for other contacts.
        lista.scrollBy(0, 100000);
        pasa();
        // Los que ya no se ven escriben y cambian su registro
        java.util.List<String> vistos = new java.util.ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            vistos.add(texto(lista.getChildAt(i), R.id.txt_users_nombre_profile));
        }
        for (Map.Entry<String, String> c : ids.entrySet()) {
            if (!vistos.contains(c.getKey())) {
                // Contacts that are off screen get a newer message and a changed token. If a
                // recycled row still reacted to its earlier contact, these writes would overwrite
                // a visible row, and the checks below would fail.
                mensaje(yo, c.getValue(), c.getValue(), "De " + c.getKey(), "01/02/2024 - 11:00");
                raiz.child("Usuarios").child(c.getValue()).child("token_notification").setValue("t");
            }
        }
        pasa();
        for (int i = 0; i < vistos.size(); i++) {
            View fila = lista.getChildAt(i);
            assertEquals(vistos.get(i), texto(fila, R.id.txt_users_nombre_profile));
            assertEquals("Hola", texto(fila, R.id.txt_user_mensaje));
            fila.performClick();
            // Each visible row must open the contact whose name it shows, not the contact it held
            // before recycling.
            assertEquals(ids.get(vistos.get(i)), shadowOf(main).getNextStartedActivity().getStringExtra("FRINED_USER_ID"));
        }
    }

    // Enviar guarda los dos contactos, el mensaje en las dos rutas y un aviso; el historial distingue quién escribe
    @Test
    public void enviarYVerHistorial() {
        String ana = usuario("Ana", "1-1-1990");
        String yo = usuario("Luis", "1-1-1990");
        ChatActivity chat = abrirChat(ana).get();
        EditText entrada = chat.findViewById(R.id.txtEntradaMensajeChat);
        View enviar = chat.findViewById(R.id.imgBtnEnviarMensajeChat);
        // Send stays disabled while the input is empty or holds only spaces.
        assertFalse(enviar.isEnabled());
        entrada.setText("   ");
        assertFalse(enviar.isEnabled());
        entrada.setText("Hola Ana");
        enviar.performClick();
        pasa();
        assertEquals("", entrada.getText().toString());
        assertEquals("ON", Datos.valor("Contacts/Saved/" + yo + "/" + ana));
        assertEquals("ON", Datos.valor("Contacts/Saved/" + ana + "/" + yo));
        Map<?, ?> mios = (Map<?, ?>) Datos.valor("Messages/" + yo + "/" + ana);
        assertEquals(1, mios.size());
        // One send writes the same map under both users' Messages paths.
        assertEquals(mios, Datos.valor("Messages/" + ana + "/" + yo));
        Map<?, ?> m = (Map<?, ?>) mios.values().iterator().next();
        assertEquals("text", m.get("type"));
        // The timestamp must have the form dd/MM/yyyy - HH:mm.
        assertTrue(((String) m.get("fechaHora")).matches("\\d\\d/\\d\\d/\\d{4} - \\d\\d:\\d\\d"));
        Map<?, ?> avisos = (Map<?, ?>) Datos.valor("Notifications/" + ana);
        assertEquals(1, avisos.size());
        assertEquals(yo, ((Map<?, ?>) avisos.values().iterator().next()).get("from"));

        // Ana contesta; al volver a abrir el chat se ven los dos (leídos de Messages/yo/ana)
        mensaje(yo, ana, ana, "Hola Luis", "01/02/2024 - 10:05");
        RecyclerView mensajes = abrirChat(ana).get().findViewById(R.id.recyclerViewChatMensajes);
        assertEquals(2, mensajes.getChildCount());
        assertEquals("Hola Ana", texto(mensajes.getChildAt(0), R.id.txtMensajeChat));
        // Luis's own message aligns to END and Ana's to START.
        assertEquals(Gravity.END, gravedad(mensajes.getChildAt(0)));
        assertEquals("Hola Luis", texto(mensajes.getChildAt(1), R.id.txtMensajeChat));
        assertEquals(Gravity.START, gravedad(mensajes.getChildAt(1)));
    }

    // Su foto abre su perfil con edad (cumple hoy) y distancia; si me bloquea, sin entrada; menú: vaciar
    // (solo mi copia), reportar (solo reporta), con la casilla también vacía y bloquea; si borró su perfil, aviso
    @Test
    public void reglasDelChat() {
        Calendar hoy = Calendar.getInstance();
        // Ana turns 28 today; Calendar.MONTH is zero-based, so one is added to get the d-m-yyyy
        // month.
        String ana = usuario("Ana", hoy.get(Calendar.DAY_OF_MONTH) + "-"
                + (hoy.get(Calendar.MONTH) + 1) + "-" + (hoy.get(Calendar.YEAR) - 28));
        String yo = usuario("Luis", "1-1-1990");
        raiz.child("Contacts/Saved").child(yo).child(ana).setValue("ON");
        raiz.child("Contacts/Saved").child(ana).child(yo).setValue("ON");
        mensaje(yo, ana, ana, "Hola", "01/02/2024 - 10:00");
        mensaje(ana, yo, ana, "Hola", "01/02/2024 - 10:00");
        ActivityController<ChatActivity> control = abrirChat(ana);
        ChatActivity chat = control.get();
        chat.findViewById(R.id.imgPerfilChatBar).performClick();
        pasa();
        Intent perfil = shadowOf(chat).getNextStartedActivity();
        assertEquals(ProfileToVisitActivity.class.getName(), perfil.getComponent().getClassName());
        assertEquals(ana, perfil.getStringExtra("FRINED_USER_ID"));
        assertEquals("28", perfil.getStringExtra("FRINED_USER_EDAD"));
        // On latitude 40, longitudes -3.7 and -3.675 differ by 0.025 degrees, about 0.025 × 111.32
        // × cos 40° ≈ 2.13 km, shown as 2.1km.
        assertEquals("2.1km", perfil.getStringExtra("FRINED_USER_DISTANCIA"));
        // De vuelta del perfil: cambios en los dos registros no lo abren otra vez; cada mensaje nuevo, una vez
        control.pause().stop().restart().resume();
        raiz.child("Usuarios").child(ana).child("token_notification").setValue("t1");
        raiz.child("Usuarios").child(yo).child("token_notification").setValue("t2");
        mensaje(yo, ana, ana, "Uno", "01/02/2024 - 10:01");
        mensaje(yo, ana, ana, "Dos", "01/02/2024 - 10:02");
        pasa();
        // After returning from the profile, changes to both users' records and new messages must
        // not open the profile again.
        assertNull(shadowOf(chat).getNextStartedActivity());
        // Three items: the first Hola plus Uno and Dos, each exactly once.
        assertEquals(3, ((RecyclerView) chat.findViewById(R.id.recyclerViewChatMensajes)).getAdapter().getItemCount());
        // Ana locking Luis is written under Contacts/Locked/ana/yo, which hides Luis's input.
        raiz.child("Contacts/Locked").child(ana).child(yo).setValue("OFF");
        pasa();
        assertEquals(View.GONE, chat.findViewById(R.id.txtEntradaMensajeChat).getVisibility());

        // The adapter is taken before the menu action, so the empty count below is checked on the
        // same adapter.
        RecyclerView.Adapter<?> mensajes = ((RecyclerView) chat.findViewById(R.id.recyclerViewChatMensajes)).getAdapter();
        shadowOf(chat).clickMenuItem(R.id.menu_vaciar_chat);
        pasa();
        // Emptying the chat removes only Luis's copy; Ana's copy under Messages/ana/yo stays.
        assertNull(Datos.valor("Messages/" + yo + "/" + ana));
        assertTrue(Datos.valor("Messages/" + ana + "/" + yo) instanceof Map);
        assertEquals(0, mensajes.getItemCount());
        reportar(chat, false);
        // A plain report records today's date under UsuariosReportados/ana/yo, writes no lock and
        // leaves the chat open.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date()), Datos.valor("UsuariosReportados/" + ana + "/" + yo));
        assertEquals("Usuario raportado", ShadowToast.getTextOfLatestToast());
        assertNull(Datos.valor("Contacts/Locked/" + yo));
        assertFalse(chat.isFinishing());
        mensaje(yo, ana, ana, "Otra vez", "01/02/2024 - 11:00");
        reportar(chat, true);
        assertNull(Datos.valor("Messages/" + yo + "/" + ana));
        assertEquals("OFF", Datos.valor("Contacts/Locked/" + yo + "/" + ana));
        // All of Contacts/Saved is gone, so both Luis's and Ana's saved entries were removed.
        assertNull(Datos.valor("Contacts/Saved"));
        assertEquals("Usuario bloqueado", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());

        // Removing Ana from the Paises entry built from her seeded country, city and gender makes
        // the chat show her profile as deleted.
        raiz.child("Paises/España/Madrid/Mujer").child(ana).removeValue();
        chat = abrirChat(ana).get();
        TextView aviso = chat.findViewById(R.id.txtUsuarioBorradoCuenta);
        assertEquals(View.VISIBLE, aviso.getVisibility());
        assertEquals("Ana ha eliminado su perfil", aviso.getText().toString());
        assertEquals(View.GONE, chat.findViewById(R.id.layoutChatTxtSalida).getVisibility());
        chat.findViewById(R.id.imgPerfilChatBar).performClick();
        pasa();
        // With the profile deleted, tapping her photo opens nothing.
        assertNull(shadowOf(chat).getNextStartedActivity());
    }

    /**
     * Opens the report dialog from the menu, optionally ticks its checkbox, confirms, and requires
     * the dialog to close.
     */
    private static void reportar(ChatActivity chat, boolean casilla) {
        shadowOf(chat).clickMenuItem(R.id.menu_reportar_usuario);
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (casilla) {
            dialogo.findViewById(R.id.checkBoxDialogReportarUsuario).performClick();
        }
        dialogo.findViewById(R.id.btnDialogReportarUsuarioVale).performClick();
        pasa();
        assertFalse(dialogo.isShowing());
    }

    private static String usuario(String alias, String fecha) {
        // Luis is the man at longitude -3.7, and every other user is a woman at -3.675, all on
        // latitude 40 in Madrid.
        boolean yo = alias.equals("Luis");
        return Datos.usuario(Datos.correoNuevo(), alias, yo ? "Hombre" : "Mujer", fecha, "España", "Madrid", 40.0, yo ? -3.7 : -3.675);
    }

    /**
     * Any uid can be passed, but the name extra is always "Ana".
     */
    private static ActivityController<ChatActivity> abrirChat(String ana) {
        Intent intent = new Intent().putExtra("FRINED_USER_ID", ana)
                .putExtra("FRINED_USER_NOMBRE", "Ana").putExtra("FRINED_USER_IMG", "NO_IMG");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        // Idles after setup so the chat's initial reads have arrived before the caller asserts.
        pasa();
        return chat;
    }

    // Un mensaje como lo guarda ChatActivity en Messages/dueno/otro
    private void mensaje(String dueno, String otro, String de, String texto, String fechaHora) {
        Map<String, Object> m = new HashMap<>();
        m.put("message", texto);
        m.put("type", "text");
        m.put("fechaHora", fechaHora);
        m.put("from", de);
        raiz.child("Messages").child(dueno).child(otro).push().setValue(m);
    }

    private static String texto(View fila, int id) {
        return ((TextView) fila.findViewById(id)).getText().toString();
    }

    private static int gravedad(View fila) {
        // The mask keeps the START/END bits together with the relative flag, so the result equals
        // Gravity.START or Gravity.END only when the layout uses relative gravity; a plain LEFT
        // would not match.
        return ((LinearLayout) fila.findViewById(R.id.layoutMensajeChat)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    // Callbacks, animaciones y el siguiente pase de layout
    private static void pasa() {
        // 500 ms of simulated time on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
