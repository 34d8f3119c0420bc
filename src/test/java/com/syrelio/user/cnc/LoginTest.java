package com.syrelio.user.cnc;

import android.widget.EditText;

import com.syrelio.user.cnc.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** Job 2: logging in with phone and password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends PruebaBase {

    @Test
    public void passwordIncorrectoNoEntra() throws Exception {
        cuentaValidada("4440000001", "secreto1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtNumber)).setText("4440000001");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("otraclave");
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
        login.findViewById(R.id.btnLogin).performClick();
        esperar(() -> textoDialogo().contains("Los datos no son válidos"));
    }
}
