package com.syrelio.user.cnc;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Historial y favoritos desde el menú de MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HistorialTest extends PruebaBase {

    /** Un servicio pedido, atendido por el taxi más cercano, terminado y calificado. */
    private static void viaje(String telefono, String latitud, String longitud, String calificacion) throws Exception {
        String r = servidor("pedir_taxi.php", true, "telefono", telefono, "calle", "Hidalgo", "numero", "12",
                "referencia", "Azul", "categoria", "1", "latitud", latitud, "longitud", longitud, "id_precio_municipio", "1");
        String id = r.replaceAll(".*\"id_servicio\":\"(\\d+)\".*", "$1");
        servidor("actualizar_servicio.php", true, "id_servicio", id, "valor", "3");
        servidor("actualizar_servicio.php", true, "id_servicio", id, "valor", "1");
        servidor("califica.php", false, "id_servicio", id, "calificacion", calificacion, "comentario", "");
    }

    private static MainActivity menu(int opcion) {
        ubicacion(22.1517, -100.9766);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(opcion);
        return main;
    }

    /** Las filas que muestra la lista: "Taxi: ... | Fecha: ...". */
    private static String filas(MainActivity main) {
        RecyclerView lista = (RecyclerView) main.findViewById(R.id.recycler_view);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < lista.getChildCount(); i++) {
            View v = lista.getChildAt(i);
            b.append(((TextView) v.findViewById(R.id.title)).getText()).append(" | ")
                    .append(((TextView) v.findViewById(R.id.created)).getText()).append('\n');
        }
        return b.toString();
    }

    @Test
    public void historialListaLosViajesYElMenuVuelveAlMapa() throws Exception {
        sesion("5570000701");
        viaje("5570000701", "22.1600", "-100.9750", "5");
        viaje("5570000701", "22.1450", "-100.9900", "2");
        MainActivity main = menu(R.id.menu_historial);
        esperar(() -> filas(main).split("\n").length == 2);
        assertTrue(filas(main), filas(main).matches("Taxi: 102 \\| Fecha: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\nTaxi: 101 \\| Fecha: .+\n"));
        assertEquals(View.GONE, main.findViewById(R.id.empty_view).getVisibility());
        shadowOf(main).clickMenuItem(R.id.menu_mapa);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapLocalizacionFragment);
    }

    @Test
    public void favoritosSoloLosBienCalificados() throws Exception {
        sesion("5570000702");
        viaje("5570000702", "22.1600", "-100.9750", "4");
        viaje("5570000702", "22.1450", "-100.9900", "3");
        viaje("5570000702", "22.1700", "-100.9950", "5");
        MainActivity main = menu(R.id.menu_favoritos);
        esperar(() -> filas(main).split("\n").length == 2);
        assertTrue(filas(main), filas(main).matches("Taxi: 103 \\| Fecha: .+\nTaxi: 101 \\| Fecha: .+\n"));
    }

    @Test
    public void sinViajesVistaVacia() throws Exception {
        sesion("5570000703");
        MainActivity main = menu(R.id.menu_historial);
        esperar(() -> main.findViewById(R.id.empty_view).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.recycler_view).getVisibility());
        viaje("5570000703", "22.1600", "-100.9750", "3");
        shadowOf(main).clickMenuItem(R.id.menu_favoritos);
        esperar(() -> main.findViewById(R.id.empty_view).isShown());
    }

    @Test
    public void sinRedAvisaYCierraElProgreso() throws Exception {
        sesion("5570000704");
        sinServidor(() -> {
            for (int opcion : new int[]{R.id.menu_historial, R.id.menu_favoritos}) {
                MainActivity main = menu(opcion);
                esperar(() -> textoDialogo().contains("Verifica tu conexion a Internet"));
                assertFalse(seMuestra("Espere estamos procesando su solicitud..."));
                pulsarEnDialogo("Aceptar");
                assertEquals("", textoDialogo());
                // Dejar la pantalla antes de que llegue el error.
                shadowOf(main).clickMenuItem(opcion);
                shadowOf(main).clickMenuItem(R.id.menu_mapa);
                esperar(() -> !seMuestra("Espere estamos procesando su solicitud..."));
            }
        });
    }

    @Test
    public void respuestaVaciaOIncompletaMuestraLaVistaVacia() throws Exception {
        sesion("5570000705");
        for (String json : new String[]{"[]", "[{\"simon\":\"1\",\"historial\":[{\"calle\":\"Hidalgo\"}]}]"}) {
            respuesta(json, () -> {
                for (int opcion : new int[]{R.id.menu_historial, R.id.menu_favoritos}) {
                    MainActivity main = menu(opcion);
                    esperar(() -> main.findViewById(R.id.empty_view).isShown() && !seMuestra("Espere estamos procesando su solicitud..."));
                }
            });
        }
    }
}
