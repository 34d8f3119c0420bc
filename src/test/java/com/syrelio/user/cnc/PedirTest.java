/*
 * Robolectric tests of requesting a taxi from the map's center button. abrir prepares each case:
 * it sets a location and starts MainActivity. It then reads the map fragment's private precio
 * field by reflection and waits until the address is shown and precio is no longer "3". Finally it
 * presses the given button and fills in the reference field. The cases check the stored Servicio
 * preferences and server history after a request, field validation that sends nothing, the
 * server's no-taxi and inactive-user answers, and the cancel confirmation.
 */
package com.syrelio.user.cnc;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;

import me.velronia.wavedrawable.WaveDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.syrelio.user.cnc.MapaTest.marcadores;
import static com.syrelio.user.cnc.MapaTest.texto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pedir un taxi desde el botón central del mapa. */
@RunWith(RobolectricTestRunner.class)
public class PedirTest extends PruebaBase {

    /** El mapa con su dirección y su precio y, tras el botón, el formulario con una referencia. */
    static MainActivity abrir(double latitud, double longitud, int boton) throws Exception {
        // ubicacion must run before setupActivity so that the activity starts with GPS on and a
        // last known location.
        ubicacion(latitud, longitud);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // precio is private in MapLocalizacionFragment; setAccessible lets the wait read it, and
        // renaming the field would make getDeclaredField throw NoSuchFieldException.
        Field precio = MapLocalizacionFragment.class.getDeclaredField("precio");
        precio.setAccessible(true);
        Object mapa = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Both conditions must hold; waiting on the address alone could press the button while
        // precio still reads "3".
        esperar(() -> texto(main, R.id.txtOne).contains("Col.") && !"3".equals(valor(precio, mapa)));
        main.findViewById(boton).performClick();
        // Idling runs the pending UI work behind the button, so the form's fReferencia view exists
        // when its text is set.
        shadowOf(getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.fReferencia)).setText("Portón verde");
        return main;
    }

    /**
     * Wraps the checked IllegalAccessException in an AssertionError so that the read can sit
     * inside esperar's BooleanSupplier lambda.
     */
    private static Object valor(Field campo, Object objeto) {
        try {
            return campo.get(objeto);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Servicio is the preferences file where the requested service's id, status and user
     * coordinates are kept.
     */
    private static SharedPreferences servicio() {
        return contexto().getSharedPreferences("Servicio", Context.MODE_PRIVATE);
    }

    @Test
    public void pedirUnTaxiMuestraLaEspera() throws Exception {
        sesion("5550000801");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnCenter);
        // From the map's address " Calle 5 de Mayo 215 Col. Centro", the street field holds "Calle
        // de Mayo " with its digits removed, and the colony holds the part after "Col.".
        assertEquals("Calle  de Mayo ", texto(main, R.id.fCalle));
        assertEquals("Centro", texto(main, R.id.fColonia));
        assertEquals("35.00", texto(main, R.id.textinfo));
        ((EditText) main.findViewById(R.id.fNumero)).setText("215");
        ((Spinner) main.findViewById(R.id.tipo)).setSelection(1);
        main.findViewById(R.id.btnPedirViaje).performClick();
        // An id_servicio other than the default "0" means the request was stored; status 0 and the
        // user's coordinates must be saved with it.
        esperar(() -> !servicio().getString("id_servicio", "0").equals("0"));
        assertEquals(0, servicio().getInt("status_servicio", -1));
        assertEquals("22.1517", servicio().getString("latitudusuario", ""));
        assertEquals("-100.9766", servicio().getString("longitudusuario", ""));
        // The server's history holds the same street text, so the form value reached the request
        // unchanged.
        assertTrue(servidor("historial.php", false, "telefono", "5550000801").contains("\"calle\":\"Calle  de Mayo \""));
        ImageView radar = (ImageView) main.findViewById(R.id.imagenRadar);
        assertTrue(radar.isShown() && radar.getBackground() instanceof WaveDrawable);
        // Taxis libres y el pasajero.
        esperar(() -> marcadores(main).size() > 1);
        // La consulta periódica ve el servicio cancelado por el taxista.
        servidor("actualizar_servicio.php", true, "id_servicio", servicio().getString("id_servicio", ""), "valor", "2",
                "latitud", "0", "longitud", "0");
        // Advancing the main looper's clock by 1.5 s brings the scheduled check due; its answer
        // must then reset id_servicio to "0".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        esperar(() -> servicio().getString("id_servicio", "").equals("0"));
    }

    @Test
    public void camposVaciosNoEnvianNada() throws Exception {
        sesion("5550000802");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnCenter);
        // Each field in turn is emptied, submitted and restored, so only one field is empty per
        // pass; mensajes[i] is text expected within the error of campos[i].
        int[] campos = {R.id.fCalle, R.id.fColonia, R.id.fReferencia};
        String[] mensajes = {"calle", "colonia", "Escribe una referencia"};
        for (int i = 0; i < campos.length; i++) {
            EditText campo = (EditText) main.findViewById(campos[i]);
            String antes = campo.getText().toString();
            campo.setText("");
            main.findViewById(R.id.btnPedirViaje).performClick();
            assertTrue(campo.getError().toString().contains(mensajes[i]));
            campo.setText(antes);
        }
        // Idling drains pending work first, so a request sent by mistake would already show in the
        // history checked next.
        shadowOf(getMainLooper()).idle();
        assertTrue(servidor("historial.php", false, "telefono", "5550000802").contains("\"simon\":\"0\""));
    }

    @Test
    public void sinTaxisYUsuarioInactivoMuestranSuAviso() throws Exception {
        sesion("5550000803");
        // Lejos de todo taxi libre: el servidor responde "0" con su mensaje.
        abrir(22.2128, -100.8036, R.id.btnCenter).findViewById(R.id.btnPedirViaje).performClick();
        esperar(() -> textoDialogo().contains("No hay taxis disponibles en su zona, intente más tarde"));
        // Closes the first dialog so that the next search for a dialog finds the second one.
        pulsarEnDialogo("Aceptar");
        // Un teléfono sin cuenta validada: "2".
        contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).edit().putString("TELEFONO", "5550000899").commit();
        abrir(22.1517, -100.9766, R.id.btnCenter).findViewById(R.id.btnPedirViaje).performClick();
        esperar(() -> textoDialogo().contains("Usuario inactivo"));
        // Neither refusal stored a service, so id_servicio keeps its default "0".
        assertEquals("0", servicio().getString("id_servicio", "0"));
    }

    @Test
    public void cancelarPreguntaYVuelveAlInicio() throws Exception {
        sesion("5550000804");
        MainActivity main = abrir(22.1517, -100.9766, R.id.btnCenter);
        main.findViewById(R.id.btnCancelarViaje).performClick();
        assertTrue(textoDialogo().contains("¿Está seguro de cancelar la solicitud del taxi?"));
        pulsarEnDialogo("Aceptar");
        // Accepting must finish this activity and start a new MainActivity rather than only
        // returning to the existing one.
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
