/*
 * Robolectric tests of the registration form reached from the login screen's link. formulario
 * opens LoginActivity, taps the link, waits for RegistrarFragment and fills all five fields with
 * passing values. The first test submits the form and then checks on the server that the new phone
 * can log in and carries the typed data. The second test breaks one field at a time to see each
 * field's error, and then uses a number that is already validated to get the duplicate-phone
 * dialog.
 */
package com.syrelio.user.cnc;

import android.widget.TextView;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.fragmentactions.LoginFragment;
import com.syrelio.user.cnc.fragmentactions.RegistrarFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.syrelio.user.cnc.LoginTest.escribir;
import static com.syrelio.user.cnc.LoginTest.pantalla;
import static com.syrelio.user.cnc.LoginTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Registro desde el enlace de la pantalla de inicio. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest extends PruebaBase {

    /**
     * Every field starts with a value that passes validation, so a test can break one field alone;
     * only the phone varies, because each test needs its own number.
     */
    private static LoginActivity formulario(String telefono) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        pulsar(login, R.id.linker);
        // Registration appears as a fragment inside the same activity, so the wait polls the shown
        // fragment rather than a started activity.
        esperar(() -> pantalla(login) instanceof RegistrarFragment);
        escribir(login, R.id.txtNombre, "Luis");
        escribir(login, R.id.txtApellidos, "Mora Gil");
        escribir(login, R.id.txtCelular, telefono);
        escribir(login, R.id.txtCorreo, "luis@correo.mx");
        escribir(login, R.id.txtPassword, "clave123");
        return login;
    }

    /**
     * getError gives null when the field has no error set.
     */
    private static CharSequence error(LoginActivity a, int id) {
        return ((TextView) a.findViewById(id)).getError();
    }

    @Test
    public void telefonoNuevoQuedaRegistrado() throws Exception {
        LoginActivity login = formulario("5540000021");
        fueraDeLaDireccion("register_user.php", "clave123", () -> {
            pulsar(login, R.id.btnEnviarRegistro);
            esperar(() -> textoDialogo().contains("Registro Exitoso!"));
        });
        // Accepting the success dialog must bring back the login fragment.
        pulsarEnDialogo("Aceptar");
        esperar(() -> pantalla(login) instanceof LoginFragment);
        // The account is checked straight against the server: login_user.php with the new phone
        // and password must answer with a quoted "2".
        assertTrue(servidor("login_user.php", false, "telefono", "5540000021", "password", "clave123").contains("\"2\""));
        // codigo looks up the code that user_code.php needs for this phone; the answer must hold
        // the name, surnames and email typed in formulario.
        String datos = servidor("user_code.php", false, "telefono", "5540000021", "codigo", codigo("5540000021"));
        assertTrue(datos, datos.contains("\"Luis\"") && datos.contains("\"Mora Gil\"") && datos.contains("luis@correo.mx"));
    }

    @Test
    public void camposMalNoEnvianYTelefonoRepetido() throws Exception {
        LoginActivity login = formulario("5540000022");
        // Each step breaks one field, submits, checks that field's error and restores the value,
        // so the next submit fails only on the next check: name, phone, email, then password.
        escribir(login, R.id.txtNombre, "");
        pulsar(login, R.id.btnEnviarRegistro);
        assertEquals("El nombre debe tener al menos 3 letras", error(login, R.id.txtNombre));
        escribir(login, R.id.txtNombre, "Luis");
        // Nine digits, one short of the ten the message asks for.
        escribir(login, R.id.txtCelular, "554000002");
        pulsar(login, R.id.btnEnviarRegistro);
        assertEquals("El número de celular debe tener 10 dígitos", error(login, R.id.txtCelular));
        escribir(login, R.id.txtCelular, "5540000022");
        // No suffix after the domain, so the address must be refused.
        escribir(login, R.id.txtCorreo, "luis@correo");
        pulsar(login, R.id.btnEnviarRegistro);
        assertEquals("Escribe un correo electrónico válido", error(login, R.id.txtCorreo));
        escribir(login, R.id.txtCorreo, "luis@correo.mx");
        // Five characters, under the seven required.
        escribir(login, R.id.txtPassword, "clave");
        pulsar(login, R.id.btnEnviarRegistro);
        assertEquals("La contraseña debe tener al menos 7 caracteres", error(login, R.id.txtPassword));
        // No code exists for this number, so none of the refused submits registered it.
        assertNull(codigo("5540000022"));
        // Another number is made an existing validated account first; submitting the form with
        // that number must then give the duplicate-phone dialog.
        cuentaValidada("5540000023", "secreto1");
        escribir(login, R.id.txtCelular, "5540000023");
        escribir(login, R.id.txtPassword, "clave123");
        pulsar(login, R.id.btnEnviarRegistro);
        esperar(() -> textoDialogo().contains("Ya se encuentra un usuario con este teléfono"));
    }
}
