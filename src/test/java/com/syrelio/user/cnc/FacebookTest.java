package com.syrelio.user.cnc;

import android.view.View;
import android.widget.TextView;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.fragmentactions.RegistrarFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.syrelio.user.cnc.LoginTest.bienvenida;
import static com.syrelio.user.cnc.LoginTest.escribir;
import static com.syrelio.user.cnc.LoginTest.pantalla;
import static com.syrelio.user.cnc.LoginTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Entrar con Facebook (la cuenta la da el sustituto del inicio de sesión). */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends PruebaBase {

    @After
    public void sinCuenta() {
        for (String p : new String[] {"id", "first_name", "last_name", "email"}) {
            System.clearProperty("facebook." + p);
        }
    }

    private static LoginActivity conFacebook(String id) {
        System.setProperty("facebook.id", id);
        System.setProperty("facebook.first_name", "Leo");
        System.setProperty("facebook.last_name", "Paz");
        System.setProperty("facebook.email", "leo@correo.mx");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        pulsar(login, R.id.login_button);
        return login;
    }

    @Test
    public void idConocidoEntra() throws Exception {
        servidor("get_datos_facebook.php", false, "id_facebook", "fb5540000011", "nombre", "Leo", "apellidos", "Paz",
                "telefono", "5540000011", "email", "leo@correo.mx");
        LoginActivity login = conFacebook("fb5540000011");
        assertEquals("fb5540000011", bienvenida(login, "Leo", "5540000011").getString("IDFACE", ""));
    }

    @Test
    public void idNuevoSeRegistraConSuTelefono() throws Exception {
        LoginActivity login = conFacebook("fb5540000012");
        esperar(() -> pantalla(login) instanceof RegistrarFragment);
        assertEquals("Leo", ((TextView) login.findViewById(R.id.txtNombre)).getText().toString());
        assertEquals("Paz", ((TextView) login.findViewById(R.id.txtApellidos)).getText().toString());
        assertEquals("leo@correo.mx", ((TextView) login.findViewById(R.id.txtCorreo)).getText().toString());
        assertEquals(View.VISIBLE, login.findViewById(R.id.foto).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.txtPassword).getVisibility());
        escribir(login, R.id.txtCelular, "5540000012");
        pulsar(login, R.id.btnEnviarRegistro);
        assertEquals("fb5540000012", bienvenida(login, "Leo", "5540000012").getString("IDFACE", ""));
        assertTrue(servidor("get_id_facebook.php", false, "id_facebook", "fb5540000012").contains("5540000012"));
    }

    @Test
    public void fallasCierranElProgreso() throws Exception {
        sinServidor(() -> {
            LoginActivity login = conFacebook("fb5540000013");
            esperar(() -> textoDialogo().contains("Verifica tu conexión a Internet"));
            assertFalse(seMuestra("Procesando"));
            assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
        });
        LoginActivity login = conFacebook("fb5540000014");
        esperar(() -> pantalla(login) instanceof RegistrarFragment);
        escribir(login, R.id.txtCelular, "55-4000-14");
        pulsar(login, R.id.btnEnviarRegistro);
        esperar(() -> !seMuestra("Iniciando sesión"));
    }

    @Test
    public void canceladoAvisa() {
        LoginActivity login = conFacebook("");
        assertEquals("Se ha cancelado el inicio de sesión con Facebook, por favor intentelo nuevamente",
                ShadowToast.getTextOfLatestToast());
    }
}
