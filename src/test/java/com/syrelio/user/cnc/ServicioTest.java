/*
 * Robolectric tests of how MainActivity follows a taxi service. PruebaBase helpers create a
 * service, and taxista sets its state on the server as a driver would. The map polls every 1.5 s,
 * so consulta advances the main looper by one period and then waits for the result. estado reads
 * the server's status, notificacion reads the first posted notification, alerta reads the showing
 * alert dialog and enviado reads the URLs logged under the tag URL. The tests cover arrival and
 * acceptance, the timeout after 80 polls, services ended by the driver, restoring the step,
 * cancelling, cancelling offline, a reply with no body, rating and the survey screen.
 */
package com.syrelio.user.cnc;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.fragmentactions.EncuestaFragment;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;
import com.syrelio.user.cnc.urls.Direcciones;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Seguir el servicio, cancelarlo con la encuesta, calificarlo y la pantalla de encuesta. */
@RunWith(RobolectricTestRunner.class)
public class ServicioTest extends PruebaBase {

    /** El taxista lleva el servicio a ese estado. */
    private static void taxista(String id, String valor) throws Exception {
        // The values used here lead to the screens the tests assert: 3 en route, 4 arrived, 1
        // rating dialog, 5 and 6 back to the start screen.
        servidor("actualizar_servicio.php", true, "id_servicio", id, "valor", valor);
    }

    private static JSONObject estado(String id) {
        // estado is called inside BooleanSupplier lambdas given to esperar, and those lambdas
        // cannot throw checked exceptions, so a failure becomes an AssertionError that fails the
        // test.
        try {
            return new JSONObject(servidor("estatus_taxi.php", true, "id_servicio", id));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Deja pasar una consulta del mapa (cada 1.5 s) y espera su efecto. */
    private static void consulta(BooleanSupplier condicion) {
        // One period of 1500 ms lets the next scheduled poll run; esperar then waits until its
        // effect holds.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        esperar(condicion);
    }

    /** El mapa con el taxi en camino: la primera consulta trae sus datos, la segunda los muestra. */
    private static ActivityController<MainActivity> enCamino(String id) throws Exception {
        // The state is set to 3 before the activity starts, so its first poll already finds the
        // taxi on the way.
        taxista(id, "3");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> contexto().getSharedPreferences("Servicio", Context.MODE_PRIVATE).getBoolean("datosTaxi", false));
        consulta(() -> c.get().findViewById(R.id.relativeLayoutDatosTaxi).isShown());
        return c;
    }

    private static String texto(View raiz, int id) {
        return ((TextView) raiz.findViewById(id)).getText().toString();
    }

    private static String notificacion() {
        NotificationManager nm = (NotificationManager) contexto().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every check reads index 0, so the different texts asserted in one test must come from
        // updating that single notification; an empty list throws.
        return String.valueOf(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static AlertDialog alerta() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only a showing one is returned, and null
        // means no alert is up.
        return d != null && d.isShowing() ? d : null;
    }

    private static boolean enviado(String url) {
        // The expected URL is built with Direcciones and must equal a logged message exactly.
        return ShadowLog.getLogsForTag("URL").stream().anyMatch(l -> l.msg.equals(url));
    }

    private static boolean inicio(MainActivity main) {
        // Both conditions are needed: the start layout shown and id_servicio equal to "0". The
        // default "" makes a missing key fail.
        return main.findViewById(R.id.relativeLayoutIncio).isShown()
                && "0".equals(contexto().getSharedPreferences("Servicio", Context.MODE_PRIVATE).getString("id_servicio", ""));
    }

    @Test
    public void elTaxiVieneLlegaYSeAceptaElServicio() throws Exception {
        String id = pedido("5560000001");
        MainActivity main = enCamino(id).get();
        View panel = main.findViewById(R.id.relativeLayoutDatosTaxi);
        // servicio_move.php returns the driver data that the panel must repeat.
        JSONObject taxi = new JSONObject(servidor("servicio_move.php", false, "id_servicio", id));
        JSONObject estado = estado(id);
        assertEquals("Tu taxi va en camino", notificacion());
        assertEquals(taxi.getString("nombre"), texto(panel, R.id.nombre_taxi));
        assertEquals(taxi.getString("placas"), texto(panel, R.id.placas_taxi));
        assertEquals(taxi.getString("carro"), texto(panel, R.id.auto_taxi));
        assertEquals(taxi.getString("telefono"), texto(panel, R.id.celular_taxi));
        assertEquals(16, ((BitmapDrawable) ((ImageView) panel.findViewById(R.id.avatar_taxi)).getDrawable()).getBitmap().getWidth());
        assertEquals(estado.getString("TIME"), texto(main.getWindow().getDecorView(), R.id.txtTiempoCamino));
        List<Marker> marcas = ((MapView) main.findViewById(R.id.mapview)).getMap().getMarkers();
        // Two markers: index 0 is the user at latitude 22.1517, and index 1 is the taxi at the
        // server's LATITUD_TAXI. A delta of 0 demands exact equality.
        assertEquals(2, marcas.size());
        assertEquals(22.1517, marcas.get(0).getPosition().latitude, 0);
        assertEquals(estado.getDouble("LATITUD_TAXI"), marcas.get(1).getPosition().latitude, 0);
        panel.findViewById(R.id.btn_llamar_taxi).performClick();
        Intent marcar = shadowOf(main).getNextStartedActivity();
        // The call button opens the dialer with the driver's number; it does not place the call.
        assertEquals(Intent.ACTION_DIAL, marcar.getAction());
        assertEquals("tel:" + taxi.getString("telefono"), marcar.getDataString());

        taxista(id, "4");
        consulta(() -> "Ha llegado!".equals(texto(main.getWindow().getDecorView(), R.id.txtTiempoCamino)));
        assertEquals("Tu taxi ha llegado", notificacion());
        main.findViewById(R.id.btnAceptarCamino).performClick();
        // Accepting on arrival must set the server's ESTATUS to 1, and the next poll then shows
        // the rating alert.
        esperar(() -> "1".equals(estado(id).optString("ESTATUS")));
        consulta(() -> alerta() != null);
        assertEquals("Servicio concluido, califica tu viaje", notificacion());
    }

    @Test
    public void ochentaConsultasSinTaxiEnvianSieteYAvisan() throws Exception {
        String id = pedido("5560000002");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertTrue(main.findViewById(R.id.relativeLayoutPedido).isShown());
        assertEquals("Buscando un taxi cerca de ti", notificacion());
        // The first poll runs when the activity starts, so 78 more periods make 79 polls and the
        // status is still 0. One more period is the 80th poll, which sets 7.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500 * 78));
        assertEquals("0", estado(id).optString("ESTATUS"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        esperar(() -> "7".equals(estado(id).optString("ESTATUS")));
        // Status 7 brings the no-drivers dialog, and accepting it must lead back to the start
        // screen.
        consulta(() -> textoDialogo().contains("Lo sentimos, no hay taxistas libres en su zona"));
        assertEquals("El servicio ha terminado", notificacion());
        pulsarEnDialogo("Aceptar");
        assertTrue(inicio(main));
    }

    @Test
    public void terminadoPorElTaxistaVuelveAlInicio() throws Exception {
        // Both driver-ended values take the same path. The phone gets the value as its last digit,
        // 5560000015 and 5560000016, so each round has its own service.
        for (String valor : new String[] {"5", "6"}) {
            String id = pedido("556000001" + valor);
            MainActivity main = Robolectric.setupActivity(MainActivity.class);
            taxista(id, valor);
            consulta(() -> inicio(main));
            // The waiting layout must be hidden as well; showing the start layout alone is not
            // enough.
            assertFalse(main.findViewById(R.id.relativeLayoutPedido).isShown());
            assertEquals("El servicio ha terminado", notificacion());
        }
    }

    @Test
    public void reabrirElMapaRestauraElPaso() throws Exception {
        String id = pedido("5560000003");
        // The first activity is destroyed after it showed the en-route panel; the saved step alone
        // must bring the panel back, with the accept button hidden while the status is 3.
        enCamino(id).pause().stop().destroy();
        // Antes de la primera consulta (onResume), sólo con el estado guardado.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create().start();
        assertEquals(View.VISIBLE, c.get().findViewById(R.id.relativeLayoutDatosTaxi).getVisibility());
        assertEquals(View.GONE, c.get().findViewById(R.id.btnAceptarCamino).getVisibility());
        // Arrival is set before the second activity resumes, so its poll stores status_servicio 4.
        taxista(id, "4");
        c.resume().visible();
        esperar(() -> contexto().getSharedPreferences("Servicio", Context.MODE_PRIVATE).getInt("status_servicio", 0) == 4);
        c.pause().stop().destroy();
        // A third activity restores status 4, so the accept button shows as well.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().start().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.relativeLayoutDatosTaxi).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnAceptarCamino).getVisibility());
        // Leaves the service at 2, the value the cancellation tests below reach after cancelling.
        taxista(id, "2");
    }

    @Test
    public void cancelarMientrasEsperaConMotivoPropio() throws Exception {
        String id = pedido("5560000004");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnleftPedido).performClick();
        AlertDialog d = alerta();
        // Option response4 shows the free-text field response5, and its text is sent as the reason
        // with code 4.
        d.findViewById(R.id.response4).performClick();
        ((EditText) d.findViewById(R.id.response5)).setText("Cambié de planes");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Both must hold: the server at 2 and no alert still showing.
        esperar(() -> "2".equals(estado(id).optString("ESTATUS")) && alerta() == null);
        assertTrue(enviado(Direcciones.Cancela(id, "4", "Cambié de planes")));
        consulta(() -> inicio(main));
        assertEquals("El servicio ha terminado", notificacion());
    }

    @Test
    public void cancelarEnCamino() throws Exception {
        String id = pedido("5560000005");
        MainActivity main = enCamino(id).get();
        main.findViewById(R.id.btnCancelarCamino).performClick();
        // The negative button closes without cancelling, so the status stays 3.
        alerta().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("3", estado(id).optString("ESTATUS"));
        main.findViewById(R.id.btnCancelarCamino).performClick();
        AlertDialog d = alerta();
        d.findViewById(R.id.response4).performClick();
        assertTrue(d.findViewById(R.id.response5).isShown());
        // Choosing response1 after response4 hides the text field again. The URL then carries code
        // 1 with the fixed reason Tarda demasiado, not typed text.
        d.findViewById(R.id.response1).performClick();
        assertFalse(d.findViewById(R.id.response5).isShown());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        esperar(() -> "2".equals(estado(id).optString("ESTATUS")));
        assertTrue(enviado(Direcciones.Cancela(id, "1", "Tarda demasiado")));
        consulta(() -> inicio(main));
    }

    @Test
    public void cancelarSinRedAvisaYCierraElProgreso() throws Exception {
        String id = pedido("5560000008");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnleftPedido).performClick();
        // Inside sinServidor the cancel request fails with the no-connection alert; afterwards no
        // progress dialog may still be showing.
        sinServidor(() -> {
            alerta().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            esperar(() -> alerta() != null && shadowOf(alerta()).getMessage().toString()
                    .equals("No se puede cancelar el servicio, debido a que no tiene conexión a Internet"));
        });
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        // The neutral button closes the alert; nothing reached the server, so the status is still
        // 0.
        alerta().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("0", estado(id).optString("ESTATUS"));
    }

    @Test
    public void aceptarConRespuestaSinCuerpoSePuedeRepetir() throws Exception {
        String id = pedido("5560000009");
        MainActivity main = enCamino(id).get();
        taxista(id, "4");
        consulta(() -> main.findViewById(R.id.btnAceptarCamino).isShown());
        // The click runs under respuesta(null, ...); the wait on pedidas only confirms that
        // actualizar_servicio.php was requested.
        respuesta(null, () -> {
            main.findViewById(R.id.btnAceptarCamino).performClick();
            esperar(() -> pedidas.contains("/actualizar_servicio.php"));
        });
        // The status is still 4 and the button must still work: a second press reaches 1, and the
        // rating alert follows.
        assertEquals("4", estado(id).optString("ESTATUS"));
        main.findViewById(R.id.btnAceptarCamino).performClick();
        esperar(() -> "1".equals(estado(id).optString("ESTATUS")));
        consulta(() -> alerta() != null);
    }

    @Test
    public void calificarElServicio() throws Exception {
        String id = pedido("5560000006");
        MainActivity main = enCamino(id).get();
        JSONObject taxi = new JSONObject(servidor("servicio_move.php", false, "id_servicio", id));
        // Status 1 brings the rating dialog, which shows the same driver data as
        // servicio_move.php; the start screen is already behind it.
        taxista(id, "1");
        consulta(() -> alerta() != null);
        AlertDialog d = alerta();
        assertEquals(taxi.getString("nombre"), texto(d.getWindow().getDecorView(), R.id.nombre));
        assertEquals(taxi.getString("placas"), texto(d.getWindow().getDecorView(), R.id.placas));
        assertEquals(taxi.getString("carro"), texto(d.getWindow().getDecorView(), R.id.auto));
        assertEquals(taxi.getString("telefono"), texto(d.getWindow().getDecorView(), R.id.celular));
        assertNotNull(((BitmapDrawable) ((ImageView) d.findViewById(R.id.Davatar)).getDrawable()).getBitmap());
        assertTrue(inicio(main));
        ((RatingBar) d.findViewById(R.id.ratingBar2)).setRating(4);
        ((EditText) d.findViewById(R.id.editText)).setText("Muy amable");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rating is sent as a float string: setRating(4) gives "4.0" in the URL.
        esperar(() -> enviado(Direcciones.califica(id, "4.0", "Muy amable")));
        // El servidor lista como favorito el servicio calificado con 4 o más.
        esperar(() -> {
            // servidor may throw while the answer is not ready, so the wait counts a throw as
            // false and tries again.
            try {
                return servidor("favoritos.php", false, "telefono", "5560000006").contains("\"id\":\"" + id + "\"");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void laEncuestaEnviaElMotivoYMuestraElMapa() throws Exception {
        // servicio creates the service here instead of pedido, and its id is stored under
        // Encuesta/servicio for the survey to read.
        String id = servicio("5560000007");
        contexto().getSharedPreferences("Encuesta", Context.MODE_PRIVATE).edit().putString("servicio", id).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // commitNow attaches the survey at once, so its buttons can be clicked on the next line.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.container, EncuestaFragment.newInstanceState()).commitNow();
        // response2 picks reason 2, sent with the fixed text Ya tome un taxi; uno submits and
        // returns to the map.
        main.findViewById(R.id.response2).performClick();
        main.findViewById(R.id.uno).performClick();
        esperar(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapLocalizacionFragment
                && main.findViewById(R.id.relativeLayoutIncio).isShown());
        assertTrue(enviado(Direcciones.Cancela(id, "2", "Ya tome un taxi")));
    }
}
