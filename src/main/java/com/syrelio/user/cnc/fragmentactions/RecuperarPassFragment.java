/*
 * Lets the user set a new password once the phone code has been accepted. newInstanceState carries
 * the phone and code into the arguments, and onCreateView reads them back. On the button tap both
 * entries are trimmed and checked, and if they match, the phone, code and password go out in a
 * request built by Direcciones.post. Success shows a dialog whose dismissal returns to the login
 * screen. Any other outcome shows an error and leaves the form for another try.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecuperarPassFragment extends Fragment {
    View view;
    BootstrapEditText txtPassword, txtRepassword;
    BootstrapButton btnRepass;
    /**
     * pass and pass2 are read from the inputs on each tap. telefono and codigo come only from the
     * arguments.
     */
    String telefono, pass, codigo, pass2;

    public static Fragment newInstanceState(String telefono, String codigo) {
        RecuperarPassFragment f = new RecuperarPassFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Telefono", telefono);
        bundle.putString("Codigo", codigo);

        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recuperar_telefono, container, false);

        txtPassword = (BootstrapEditText) view.findViewById(R.id.txtRecuPassword);
        txtRepassword = (BootstrapEditText) view.findViewById(R.id.txtRecuPassword2);
        btnRepass = (BootstrapButton) view.findViewById(R.id.btnRecuPass);

        Bundle bundle = getArguments();
        telefono = bundle.getString("Telefono");
        codigo = bundle.getString("Codigo");

        btnRepass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass = txtPassword.getText().toString().trim();
                pass2 = txtRepassword.getText().toString().trim();

                // Runs when the password is empty, shorter than seven characters, or a different
                // length from the repeat, and all three show the minimum-length message. For
                // example, "abc1234" against "abc123" lands here, while "abc1234" against
                // "abc1235" passes and reaches the mismatch branch.
                if (pass.equals("") || pass.length() < 7 || pass.length() != pass2.length()) {
                    Toast.makeText(getActivity(), "Por favor ingrese un mínimo de 7 caracteres", Toast.LENGTH_LONG).show();
                } else if (pass.equals(pass2)) {
                    String url = Direcciones.RePassTelCodePass(telefono, codigo, pass);
                    JsonArrayRequest setTelCodePass = Direcciones.post(url, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            // Success returns early. An empty array, a JSONException, or any
                            // success value other than "1" falls through to the generic error
                            // dialog below.
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject obj = jsonArray.getJSONObject(0);
                                    if (obj.getString("success").equals("1")) {
                                        Dialogos.dialogAviso(getActivity(), "Aviso", "Tu contraseña ha sido actualizada exitosamente", Effectstype.Newspager, false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Dialogos.hide();
                                                // The login screen is shown only after the user
                                                // dismisses the confirmation dialog.
                                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstanceState("5000")).commit();
                                            }
                                        });
                                        return;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Dialogos.dialogAviso(getActivity(), "Error", "Ha ocurrido un error intentelo nuevamente", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                }
                            });
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Any Volley failure is reported as a connectivity problem, and the
                            // form keeps its entries for a retry.
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                }
                            });
                        }
                    });
                    App.getInstance().addToRequestQueue(setTelCodePass);
                } else {
                    Toast.makeText(getActivity(), "Las contraseñas no coinciden, por favor verifica", Toast.LENGTH_LONG).show();
                }
            }
        });

        return view;
    }

    /**
     * Only calls the superclass; nothing is reloaded or reset when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
    }
}
