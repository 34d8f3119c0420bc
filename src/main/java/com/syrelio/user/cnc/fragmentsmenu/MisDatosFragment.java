/*
 * Shows the user's stored name, phone and email in read-only fields, plus a Facebook profile
 * picture when a Facebook id is saved. All data comes from the "Registro" preferences.
 * onCreateView initializes the Facebook SDK and binds the views, then setupFab wires the two
 * buttons and getDatosUsuario fills the fields. One button logs out of Facebook and, unless an
 * "id_servicio" is stored under "Servicio", clears the registration data and opens LoginActivity.
 * The other finishes the activity and starts MainActivity. The back key is consumed while the root
 * view has focus.
 */
package com.syrelio.user.cnc.fragmentsmenu;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.ProfilePictureView;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.LoginActivity;
import com.syrelio.user.cnc.activities.MainActivity;

public class MisDatosFragment extends Fragment {
    EditText nombre;
    EditText celular;
    EditText correo;
    Button uno;
    Button dos;
    ProfilePictureView perfil;
    ImageView fondo;

    LoginManager mLoginManager;
    View view;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failing SDK initialization is only logged, so the view is still built.
        try {
            FacebookSdk.sdkInitialize(getActivity());
        }
        catch (Exception e){
            e.printStackTrace();
        }
        SharedPreferences prefs = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        view =inflater.inflate(R.layout.fragment_misdatos, container, false);
        nombre =(EditText)view.findViewById(R.id.fNombre);
        celular=(EditText)view.findViewById(R.id.fCelular);
        correo=(EditText)view.findViewById(R.id.fCorreo);
        uno=(Button)view.findViewById(R.id.btnMisDatosCancel);
        dos=(Button)view.findViewById(R.id.btnMisDatosEnviar);
        perfil=(ProfilePictureView)view.findViewById(R.id.fotoPerfil);
        fondo=(ImageView)view.findViewById(R.id.fotoPerfil1);
        // An empty or absent IDFACE hides both picture views, and otherwise the stored id is given
        // to ProfilePictureView.
        if (prefs.getString("IDFACE", "").equals("")) {
            perfil.setVisibility(View.GONE);
            fondo.setVisibility(View.GONE);
        }
        else{
            perfil.setProfileId(prefs.getString("IDFACE",""));
        }
        // Both calls use the view fields bound above, so they must stay after the findViewById
        // calls.
        setupFab();
        getDatosUsuario();
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Key events reach this listener only because the root view was made focusable and given
        // focus just above, and the back key's ACTION_DOWN is consumed.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            return true; // this disables back button
                    }
                }
                return false;
            }
        });
        return view;
    }
    private void setupFab() {
        uno.setOnClickListener(new View.OnClickListener() {
            // These are listener fields, read once when setupFab runs, so a service saved after
            // the screen opens is not seen at click time.
            SharedPreferences prefsServicio = getActivity().getSharedPreferences("Servicio", Context.MODE_PRIVATE);
            String services=prefsServicio.getString("id_servicio", "");
            @Override
            public void onClick(View v) {
                 // Facebook logout runs before the service check, so it happens even when the
                 // toast below refuses to sign out.
                 try {
                     FacebookSdk.sdkInitialize(getActivity());
                     mLoginManager = LoginManager.getInstance();
                     mLoginManager.logOut();
                 }
                 catch (Exception e){
                     e.printStackTrace();
                 }
                // Only an empty id_servicio or "0" counts as no active service.
                if(services.equals("")||services.equals("0")) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Clearing the whole "Registro" file removes the phone, name, email and IDFACE
                    // this screen reads.
                    editor.clear();
                    editor.apply();
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    getActivity().finish();
                }
                else {
                    Toast.makeText(getActivity(), "No se puede cerrar sesión cuando se ha pedido un servicio", Toast.LENGTH_LONG).show();
                }
            }
        });
        dos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current activity is finished and a fresh MainActivity is started through
                // this fragment's host.
                getActivity().finish();
                startActivity(new Intent(getActivity(),MainActivity.class));
            }
        });
    }
    private void getDatosUsuario() {
        SharedPreferences prefs = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        // The name parts are joined with a space and trimmed below, so NOMBRE "Ana" with no
        // APELLIDOS shows "Ana" rather than "Ana ".
        String nombreC = prefs.getString("NOMBRE", "") + " " + prefs.getString("APELLIDOS", "");
        String telefono = prefs.getString("TELEFONO", "");
        String email = prefs.getString("EMAIL", "");
        celular.setText(telefono);
        nombre.setText(nombreC.trim());
        correo.setText(email);
        // Disabling the fields makes the screen display-only, and nothing here writes edits back
        // to the preferences.
        nombre.setEnabled(false);
        correo.setEnabled(false);
        celular.setEnabled(false);
    }
}
