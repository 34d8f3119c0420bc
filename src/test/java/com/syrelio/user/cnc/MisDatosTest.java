/*
 * Robolectric tests of the my-data screen opened from MainActivity's menu. It shows the session's
 * account fields read-only, and its cancel button logs out unless a taxi service is pending. After
 * logout the tests check that Registro is empty and that LoginActivity starts. They also check
 * that a fresh SplashScreenActivity routes to login.
 */
package com.syrelio.user.cnc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.activities.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mis datos y cerrar sesión desde el menú de MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MisDatosTest extends PruebaBase {

    /**
     * Clicks the menu item on a fully set-up activity, then idles the main looper so the screen's
     * views exist before any lookup.
     */
    private static MainActivity misDatos() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.menu_misdatos);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private static String campo(MainActivity main, int id) {
        EditText e = (EditText) main.findViewById(id);
        // Every data field must be disabled, so each read also asserts that the screen is not
        // editable.
        assertFalse(e.isEnabled());
        return e.getText().toString();
    }

    @Test
    public void muestraLosDatosYCierraSesion() throws Exception {
        sesion("5570000711");
        ubicacion(22.1517, -100.9766);
        MainActivity main = misDatos();
        assertEquals("Ana Ruiz Gómez", campo(main, R.id.fNombre));
        assertEquals("5570000711", campo(main, R.id.fCelular));
        assertEquals("ana@correo.mx", campo(main, R.id.fCorreo));
        // With no IDFACE in Registro, both profile photo views stay gone; the second test sets one
        // and expects both to be visible.
        assertEquals(View.GONE, main.findViewById(R.id.fotoPerfil).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.fotoPerfil1).getVisibility());
        main.findViewById(R.id.btnMisDatosCancel).performClick();
        // Logout must remove every key in Registro, not only registrado.
        assertTrue(contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Starting the splash afterwards proves that the cleared preferences send a new launch to
        // login; the splash finishes asynchronously, so isFinishing is polled.
        SplashScreenActivity splash = Robolectric.setupActivity(SplashScreenActivity.class);
        esperar(splash::isFinishing);
        Intent siguiente = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), siguiente.getComponent().getClassName());
    }

    @Test
    public void conServicioNoCierraSesionYRegresaAlInicio() throws Exception {
        // pedido registers the account, creates a service on the server and stores it in Servicio;
        // that stored service is what refuses the logout.
        pedido("5570000712");
        contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).edit().putString("IDFACE", "10203040").commit();
        MainActivity main = misDatos();
        assertEquals(View.VISIBLE, main.findViewById(R.id.fotoPerfil).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fotoPerfil1).getVisibility());
        main.findViewById(R.id.btnMisDatosCancel).performClick();
        assertEquals("No se puede cerrar sesión cuando se ha pedido un servicio", ShadowToast.getTextOfLatestToast());
        SharedPreferences registro = contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        // The refused logout leaves the session flag in place.
        assertTrue(registro.getBoolean("registrado", false));
        // The send button must finish this activity and start a new MainActivity, returning to the
        // home map.
        main.findViewById(R.id.btnMisDatosEnviar).performClick();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
