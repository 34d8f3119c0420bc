/*
 * Robolectric tests of MainActivity's home map, each starting from a validated session and a GPS
 * location set through PruebaBase. Each test then drives the main looper with esperar until the
 * asynchronous address lookup or server call lands. The static texto and marcadores helpers read a
 * TextView's text and the map's markers by view id, and PedirTest reuses both. The cases cover the
 * address and marker for one location, re-centering with the right button, the disabled-GPS dialog
 * and its settings intent, updates after pause and resume, and the progress dialog closing without
 * a server or on a later update.
 */
package com.syrelio.user.cnc;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.syrelio.user.cnc.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** El mapa de inicio. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest extends PruebaBase {

    /**
     * Casts without checking, so the id must name a TextView in the current layout or a
     * ClassCastException ends the test.
     */
    static String texto(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Reads the markers of the map held by the view with id mapview; callers wait for the address
     * text first so that a marker is already in place before they take get(0).
     */
    static List<Marker> marcadores(MainActivity main) {
        return ((MapView) main.findViewById(R.id.mapview)).getMap().getMarkers();
    }

    @Test
    public void unaUbicacionMuestraLaDireccion() throws Exception {
        sesion("4440000101");
        ubicacion(22.1517, -100.9766);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waits on the second address line because the text arrives asynchronously; asserting
        // right after setupActivity would read it before the lookup returns.
        esperar(() -> texto(main, R.id.txtTwo).contains("San Luis"));
        assertEquals(" Calle 5 de Mayo 215 Col. Centro", texto(main, R.id.txtOne));
        assertEquals("  San Luis Potosí |  S.L.P.", texto(main, R.id.txtTwo));
        // The single marker must sit exactly on the point given to ubicacion.
        assertEquals(new LatLng(22.1517, -100.9766), marcadores(main).get(0).getPosition());
        // sesion stores UBICACION as "0", and the test passes once it becomes "1"; it is polled
        // rather than read once because the change comes after a server reply.
        esperar(() -> "1".equals(contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).getString("UBICACION", "")));
    }

    @Test
    public void botonDerechoColocaDeNuevoElMarcador() throws Exception {
        sesion("5550000701");
        // La ubicación ya se envió: no se manda otra vez.
        contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).edit().putString("UBICACION", "1").commit();
        ubicacion(22.1517, -100.9766);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Waits for the first address so that the right button is pressed only once the map is
        // settled.
        esperar(() -> texto(main, R.id.txtOne).contains("Centro"));
        Location otra = new Location(LocationManager.GPS_PROVIDER);
        otra.setLatitude(22.1430);
        otra.setLongitude(-100.9920);
        // The shadow delivers the new location to registered listeners, and idling the main looper
        // runs their callbacks before the button is pressed.
        shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(otra);
        shadowOf(getMainLooper()).idle();
        main.findViewById(R.id.btnrigth).performClick();
        esperar(() -> texto(main, R.id.txtOne).equals(" Av. Himno Nacional 2050 Col. Jardines del Estadio"));
        // Re-centering must replace the marker rather than add one, so exactly one remains, at the
        // new point.
        assertEquals(1, marcadores(main).size());
        assertEquals(new LatLng(22.1430, -100.9920), marcadores(main).get(0).getPosition());
        // UBICACION was already "1", so the server account must still report ubicacion "0":
        // pressing the button may not send the location again.
        assertTrue(servidor("login_user.php", false, "telefono", "5550000701", "password", "secreto1").contains("\"ubicacion\":\"0\""));
    }

    @Test
    public void sinGpsMuestraElAviso() throws Exception {
        sesion("5550000702");
        ubicacion(22.1517, -100.9766);
        // Turning GPS off after ubicacion enabled it makes the activity start with a disabled
        // provider.
        shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();
        assertEquals("GPS Desactivado ?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Resetting the shadow's record ensures that the dialog found next can only come from the
        // button press, not from startup.
        ShadowAlertDialog.reset();
        main.findViewById(R.id.btnrigth).performClick();
        AlertDialog aviso = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS Desactivado ?", shadowOf(aviso).getMessage().toString());
        // The positive button must open the system location settings, checked through the action
        // of the next started intent.
        aviso.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void alVolverSigueLaUbicacion() throws Exception {
        sesion("5550000703");
        ubicacion(22.1517, -100.9766);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        esperar(() -> texto(c.get(), R.id.txtOne).contains("Centro"));
        // After pause and resume, a newly delivered location must still move the marker, so
        // updates have to be received again after resuming.
        c.pause().resume();
        shadowOf((LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(22.1430, -100.9920));
        shadowOf(getMainLooper()).idle();
        assertEquals(new LatLng(22.1430, -100.9920), marcadores(c.get()).get(0).getPosition());
    }

    @Test
    public void laUbicacionCierraElProgresoSinDireccionOPorActualizacion() throws Exception {
        sesion("5550000704");
        ubicacion(22.1517, -100.9766);
        // With no server reachable, the address cannot be fetched, yet the progress dialog must
        // still close once a location is known.
        sinServidor(() -> {
            Robolectric.setupActivity(MainActivity.class);
            esperar(() -> !seMuestra("Estamos localizando su ubicación"));
        });
        LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
        // Clearing the last known location leaves the new activity with no position, so its
        // progress dialog stays up until simulateLocation delivers one.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(textoDialogo().contains("Estamos localizando su ubicación"));
        shadowOf(lm).simulateLocation(fix(22.1430, -100.9920));
        esperar(() -> !seMuestra("Estamos localizando su ubicación"));
    }
}
