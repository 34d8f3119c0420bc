package com.syrelio.user.cnc;

import android.content.Context;
import android.content.Intent;

import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.activities.SplashScreenActivity;
import com.syrelio.user.cnc.fragmentactions.LoginFragment;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash screen opens login or the map after its delay, and each opens its first screen. */
@RunWith(RobolectricTestRunner.class)
public class InicioTest extends PruebaBase {

    private Intent siguiente(boolean registrado) {
        contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).edit().putBoolean("registrado", registrado).commit();
        SplashScreenActivity activity = Robolectric.setupActivity(SplashScreenActivity.class);
        esperar(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void sinRegistroAbreElLogin() {
        Intent intent = siguiente(false);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginFragment);
    }

    @Test
    public void registradoAbreElMapa() {
        Intent intent = siguiente(true);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MapLocalizacionFragment);
    }
}
