package com.syrelio.user.cnc.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.fragmentsmenu.FavoritosFragment;
import com.syrelio.user.cnc.fragmentsmenu.HistorialFragment;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;
import com.syrelio.user.cnc.fragmentsmenu.MisDatosFragment;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            mostrar(new MapLocalizacionFragment());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String telefono = getSharedPreferences("Registro", MODE_PRIVATE).getString("TELEFONO", "S/N");
        switch (item.getItemId()) {
            case R.id.menu_mapa:
                mostrar(new MapLocalizacionFragment());
                return true;
            case R.id.menu_historial:
                mostrar(HistorialFragment.newInstanceState(telefono));
                return true;
            case R.id.menu_favoritos:
                mostrar(FavoritosFragment.newInstanceState(telefono));
                return true;
            case R.id.menu_misdatos:
                mostrar(new MisDatosFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void mostrar(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}
