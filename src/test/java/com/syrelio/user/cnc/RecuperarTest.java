/*
 * Robolectric tests of password recovery from LoginActivity. The forgot link opens a dialog for
 * the phone, the server sends a four-digit code, and the screens move from the code form to the
 * new-password form and back to login. codigo reads the code that the server printed for that
 * phone, and LoginTest's helpers type, tap and read the current fragment. One case changes the
 * password and proves that only the new one logs in, while the password never appears in a
 * requested URL. The other case walks through each rejection, including an offline attempt and a
 * code superseded by a later request.
 */
package com.syrelio.user.cnc;

import android.app.AlertDialog;
import android.widget.TextView;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.fragmentactions.LoginFragment;
import com.syrelio.user.cnc.fragmentactions.RecuperarCodigoFragment;
import com.syrelio.user.cnc.fragmentactions.RecuperarPassFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static com.syrelio.user.cnc.LoginTest.bienvenida;
import static com.syrelio.user.cnc.LoginTest.escribir;
import static com.syrelio.user.cnc.LoginTest.pantalla;
import static com.syrelio.user.cnc.LoginTest.pulsar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recuperar la contraseña con un código por SMS. */
@RunWith(RobolectricTestRunner.class)
public class RecuperarTest extends PruebaBase {

    /**
     * The phone goes into the dialog's telpass view and the positive button sends it; idling runs
     * the click, but the server's answer still has to be awaited by the caller.
     */
    private static void pedirCodigo(LoginActivity login, String telefono) {
        pulsar(login, R.id.linkolvpass);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) d.findViewById(R.id.telpass)).setText(telefono);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Del enlace "olvidé" a la pantalla del código. */
    private static LoginActivity pantallaCodigo(String telefono) throws Exception {
        // The account must exist and be validated on the server first; an unknown phone gets the
        // no-user message instead, as the second test shows.
        cuentaValidada(telefono, "secreto1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        pedirCodigo(login, telefono);
        esperar(() -> textoDialogo().contains("Recibiras un código para reestablecer tu contraseña"));
        pulsarEnDialogo("Aceptar");
        // The switch to the code form follows the accepted dialog asynchronously, so it is polled.
        esperar(() -> pantalla(login) instanceof RecuperarCodigoFragment);
        assertEquals("Recuperar contraseña", ((TextView) login.findViewById(R.id.tvTitulo)).getText().toString());
        return login;
    }

    private static void enviarCodigo(LoginActivity login, String codigo) {
        escribir(login, R.id.codigo, codigo);
        pulsar(login, R.id.btnCodeEnviar);
    }

    @Test
    public void nuevaPasswordEntra() throws Exception {
        LoginActivity login = pantallaCodigo("5540000031");
        enviarCodigo(login, codigo("5540000031"));
        esperar(() -> pantalla(login) instanceof RecuperarPassFragment);
        escribir(login, R.id.txtRecuPassword, "nuevaclave");
        escribir(login, R.id.txtRecuPassword2, "nuevaclave");
        // Every URI opened while the button is pressed is recorded; re_pass_tel_code_pass.php must
        // be among them, and "nuevaclave" must appear in none.
        fueraDeLaDireccion("re_pass_tel_code_pass.php", "nuevaclave", () -> {
            pulsar(login, R.id.btnRecuPass);
            esperar(() -> textoDialogo().contains("Tu contraseña ha sido actualizada exitosamente"));
        });
        pulsarEnDialogo("Aceptar");
        esperar(() -> pantalla(login) instanceof LoginFragment);
        escribir(login, R.id.txtNumber, "5540000031");
        escribir(login, R.id.txtPassword, "secreto1");
        pulsar(login, R.id.btnLogin);
        // The old password now fails, proving the change took effect on the server.
        esperar(() -> textoDialogo().contains("Los datos no son válidos"));
        pulsarEnDialogo("Aceptar");
        escribir(login, R.id.txtPassword, "nuevaclave");
        pulsar(login, R.id.btnLogin);
        bienvenida(login, "Ana", "5540000031");
    }

    @Test
    public void telefonoCodigoYPasswordMalRechazados() throws Exception {
        LoginActivity inicio = Robolectric.setupActivity(LoginActivity.class);
        // Nine digits get the phone-format message; the ten-digit phone that follows has no
        // account and gets the no-user message.
        pedirCodigo(inicio, "554000003");
        esperar(() -> textoDialogo().contains("Escribe un número de celular correcto"));
        pulsarEnDialogo("Aceptar");
        pedirCodigo(inicio, "5540000039");
        esperar(() -> textoDialogo().contains("No existe usuario con ese número de celular"));
        LoginActivity login = pantallaCodigo("5540000032");
        // The wrong code is 1234, or 4321 when 1234 is the real one, so it always differs from the
        // printed code.
        enviarCodigo(login, codigo("5540000032").equals("1234") ? "4321" : "1234");
        esperar(() -> textoDialogo().contains("Escribe un código válido"));
        pulsarEnDialogo("Aceptar");
        enviarCodigo(login, codigo("5540000032"));
        esperar(() -> pantalla(login) instanceof RecuperarPassFragment);
        escribir(login, R.id.txtRecuPassword, "corta");
        escribir(login, R.id.txtRecuPassword2, "corta");
        pulsar(login, R.id.btnRecuPass);
        // Five characters fall under the seven-character minimum; the toast is read right after
        // the click, so it must be shown synchronously.
        assertEquals("Por favor ingrese un mínimo de 7 caracteres", ShadowToast.getTextOfLatestToast());
        escribir(login, R.id.txtRecuPassword, "nuevaclave");
        escribir(login, R.id.txtRecuPassword2, "otraclave1");
        pulsar(login, R.id.btnRecuPass);
        assertEquals("Las contraseñas no coinciden, por favor verifica", ShadowToast.getTextOfLatestToast());
        escribir(login, R.id.txtRecuPassword2, "nuevaclave");
        // With the server unreachable, the connection message must appear; its dialog is closed
        // inside the block so the next press starts with no dialog open.
        sinServidor(() -> {
            pulsar(login, R.id.btnRecuPass);
            esperar(() -> textoDialogo().contains("Verifica tu conexión a Internet"));
            pulsarEnDialogo("Aceptar");
        });
        // A later request sends a new code, and the one that opened this screen no longer holds.
        servidor("re_pass_tel_tipo.php", false, "telefono", "5540000032", "tipo", "sms");
        pulsar(login, R.id.btnRecuPass);
        esperar(() -> textoDialogo().contains("Ha ocurrido un error intentelo nuevamente"));
        // Logging in with secreto1 still returns the account name, so none of the refused attempts
        // changed the password.
        assertTrue(servidor("login_user.php", false, "telefono", "5540000032", "password", "secreto1").contains("Ana"));
    }
}
