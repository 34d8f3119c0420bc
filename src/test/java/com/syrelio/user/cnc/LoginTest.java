package com.syrelio.user.cnc;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.fragmentactions.LoginFragment;
import com.syrelio.user.cnc.fragmentactions.RecuperarCodigoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Entrar con teléfono y contraseña, y validar el código del primer inicio. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PruebaBase {

    static void escribir(Activity a, int id, String texto) {
        ((TextView) a.findViewById(id)).setText(texto);
    }

    static void pulsar(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static Fragment pantalla(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static LoginActivity entrar(String telefono, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        escribir(login, R.id.txtNumber, telefono);
        escribir(login, R.id.txtPassword, password);
        pulsar(login, R.id.btnLogin);
        return login;
    }

    /** Acepta la bienvenida: Registro queda guardado y se abre el mapa. */
    static SharedPreferences bienvenida(Activity a, String nombre, String telefono) {
        esperar(() -> textoDialogo().contains("Bienvenido: " + nombre));
        pulsarEnDialogo("Aceptar");
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences r = contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        assertTrue(r.getBoolean("registrado", false));
        assertEquals(telefono, r.getString("TELEFONO", ""));
        return r;
    }

    @Test
    public void entraConSuPassword() throws Exception {
        cuentaValidada("5540000001", "secreto1");
        fueraDeLaDireccion("login_user.php", "secreto1", () -> {
            SharedPreferences r = bienvenida(entrar("5540000001", "secreto1"), "Ana", "5540000001");
            assertEquals("ana@correo.mx", r.getString("EMAIL", ""));
            assertEquals("Ana", r.getString("NOMBRE", ""));
            assertEquals("Ruiz Gómez", r.getString("APELLIDOS", ""));
            assertEquals("0", r.getString("UBICACION", ""));
        });
    }

    @Test
    public void botonSoloConDatosValidosYPasswordIncorrecto() throws Exception {
        cuentaValidada("5540000002", "secreto1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        escribir(login, R.id.txtNumber, "554000000");
        escribir(login, R.id.txtPassword, "secreto1");
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        escribir(login, R.id.txtNumber, "5540000002");
        escribir(login, R.id.txtPassword, "secret");
        assertFalse(login.findViewById(R.id.btnLogin).isEnabled());
        escribir(login, R.id.txtPassword, "otraclave");
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        pulsar(login, R.id.btnLogin);
        esperar(() -> textoDialogo().contains("Los datos no son válidos"));
    }

    @Test
    public void sinRedOSinServidorAvisa() throws Exception {
        cuentaValidada("5540000003", "secreto1");
        ConnectivityManager cm = (ConnectivityManager) contexto().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = entrar("5540000003", "secreto1");
        assertEquals("Verifica tu conexión a Internet", ShadowToast.getTextOfLatestToast());
        sinServidor(() -> {
            shadowOf(cm).setActiveNetworkInfo(red);
            pulsar(login, R.id.btnLogin);
            esperar(() -> textoDialogo().contains("Verifica tu conexión a Internet"));
        });
    }

    @Test
    public void cuentaSinValidarEntraConElCodigo() throws Exception {
        servidor("register_user.php", false, "telefono", "5540000004", "nombre", "Eva", "apellidos", "Soto",
                "email", "eva@correo.mx", "password", "secreto1");
        LoginActivity login = entrar("5540000004", "secreto1");
        esperar(() -> pantalla(login) instanceof RecuperarCodigoFragment);
        assertEquals("Validar inicio de sesión", ((TextView) login.findViewById(R.id.tvTitulo)).getText().toString());
        escribir(login, R.id.codigo, codigo("5540000004"));
        pulsar(login, R.id.btnCodeEnviar);
        assertEquals("Soto", bienvenida(login, "Eva", "5540000004").getString("APELLIDOS", ""));
    }

    @Test
    public void codigoMalReenviosYCancelar() throws Exception {
        servidor("register_user.php", false, "telefono", "5540000005", "nombre", "Eva", "apellidos", "Soto",
                "email", "eva@correo.mx", "password", "secreto1");
        LoginActivity login = entrar("5540000005", "secreto1");
        esperar(() -> pantalla(login) instanceof RecuperarCodigoFragment);
        String bueno = codigo("5540000005");
        escribir(login, R.id.codigo, bueno.equals("1234") ? "4321" : "1234");
        pulsar(login, R.id.btnCodeEnviar);
        esperar(() -> textoDialogo().contains("El código es incorrecto"));
        pulsarEnDialogo("Aceptar");
        escribir(login, R.id.codigo, "123");
        pulsar(login, R.id.btnCodeEnviar);
        esperar(() -> textoDialogo().contains("Escribe un código válido"));
        pulsarEnDialogo("Aceptar");
        pulsar(login, R.id.btnReenviarSMS);
        esperar(() -> textoDialogo().contains("El código se ha enviado satisfactoriamente"));
        pulsarEnDialogo("Aceptar");
        assertTrue(servidor("user_code.php", false, "telefono", "5540000005", "codigo", codigo("5540000005")).contains("Eva"));
        pulsar(login, R.id.btnLlamar);
        esperar(() -> textoDialogo().contains("Pronto recibirás una llamada"));
        pulsarEnDialogo("Aceptar");
        assertTrue(servidor("user_code.php", false, "telefono", "5540000005", "codigo", codigo("5540000005")).contains("Eva"));
        sinServidor(() -> {
            pulsar(login, R.id.btnReenviarSMS);
            esperar(() -> textoDialogo().contains("Verifica tu conexión a Internet"));
            pulsarEnDialogo("Aceptar");
        });
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnReenviarSMS).getVisibility());
        pulsar(login, R.id.btnCodeCancel);
        esperar(() -> pantalla(login) instanceof LoginFragment);
    }
}
