package com.syrelio.user.cnc;

import android.widget.TextView;

import com.syrelio.user.cnc.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Job 7: the map home. */
@RunWith(RobolectricTestRunner.class)
public class MapaTest extends PruebaBase {

    @Test
    public void unaUbicacionMuestraLaDireccion() throws Exception {
        sesion("4440000101");
        ubicacion(22.1517, -100.9766);
        final MainActivity main = Robolectric.setupActivity(MainActivity.class);
        esperar(() -> ((TextView) main.findViewById(R.id.txtTwo)).getText().toString().contains("San Luis"));
        assertEquals(" Calle 5 de Mayo 215 Col. Centro", ((TextView) main.findViewById(R.id.txtOne)).getText().toString());
        esperar(() -> "1".equals(contexto().getSharedPreferences("Registro", 0).getString("UBICACION", "")));
    }
}
