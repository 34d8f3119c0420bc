/*
 * Drives the screen where the user types a four-character code sent to their phone, either to
 * finish a login or to start a password reset, chosen by the "Origen" argument ("Login" or
 * "Recuperar"). newInstanceState packs the phone and origin into the arguments, and onCreateView
 * reads them back and wires four buttons. The SMS and call buttons ask the server, through URLs
 * from Direcciones, to resend the code via Mensajes or Llamadas. The send button checks the code
 * and, on success, either saves the profile and opens MainActivity or swaps in
 * RecuperarPassFragment. Every server answer is read from the "success" field of the first object
 * in a JSON array.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views and values live in fields because the anonymous listeners created in onCreateView read
 * them later, after that method has returned.
 */
public class RecuperarCodigoFragment extends Fragment {
    EditText txtCod;
    View v;
    TextView Titulo;
    Button linkSMS, linkLlamada, btnEnviar, btnCancel;
    /**
     * tipo is set by the resend buttons just before the URL is built. codigo is kept so the reset
     * response can pass it on. nombre, apellidoP, correo and ubicacionP are filled from the login
     * response and read when the welcome dialog is dismissed.
     */
    String  telefono, origen, correo, tipo, nombre, apellidoP, ubicacionP, codigo;

    /**
     * onCreateView reads back the same "Telefono" and "Origen" keys, so the fragment needs to be
     * created here for its arguments to exist.
     */
    public static Fragment newInstanceState(String telefono, String origen) {

        RecuperarCodigoFragment f = new RecuperarCodigoFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Telefono", telefono);
        bundle.putString("Origen", origen);

        f.setArguments(bundle);
        return f;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.dialog_code,container,false);

        txtCod = (EditText) v.findViewById(R.id.codigo);
        linkSMS = (Button) v.findViewById(R.id.btnReenviarSMS);
        linkLlamada = (Button) v.findViewById(R.id.btnLlamar);
        btnCancel = (Button) v.findViewById(R.id.btnCodeCancel);
        btnEnviar = (Button) v.findViewById(R.id.btnCodeEnviar);
        Titulo = (TextView) v.findViewById(R.id.tvTitulo);

        // Arguments are read again each time the view is created, so the fields are restored when
        // the view is rebuilt.
        Bundle bundle = getArguments();
        telefono = bundle.getString("Telefono");
        origen = bundle.getString("Origen");

        assert origen != null;
        // Only these two exact strings are matched. Any other origin keeps the layout's title, and
        // the SMS, call and send handlers then issue no request.
        if (origen.equals("Login")) {
            Titulo.setText("Validar inicio de sesión");
        } else if (origen.equals("Recuperar")) {
            Titulo.setText("Recuperar contraseña");
        }

        linkSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button stays hidden until the user dismisses a result dialog from Mensajes,
                // so repeated taps cannot queue more SMS while one is pending. It stays hidden if
                // the reply is an empty array or carries an unlisted success value.
                linkSMS.setVisibility(View.INVISIBLE);
                tipo = "sms";

                if (origen.equals("Login")) {
                    // Login and reset resend through different server endpoints, each taking the
                    // phone and the delivery type.
                    String url = Direcciones.getCodigoTipo(telefono, tipo);
                    Mensajes(url);
                } else if (origen.equals("Recuperar")) {
                    String url = Direcciones.RePassTelTipo(telefono, tipo);
                    Mensajes(url);
                }
            }
        });

        linkLlamada.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the SMS button, this one is never hidden, so each tap queues another call
                // request.
                tipo = "call";

                if (origen.equals("Login")) {
                    String url = Direcciones.getCodigoTipo(telefono, tipo);
                    Llamadas(url);
                } else if (origen.equals("Recuperar")) {
                    String url = Direcciones.RePassTelTipo(telefono, tipo);
                    Llamadas(url);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns to the login screen by replacing whatever is in R.id.container; requests
                // already queued are not cancelled.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstanceState("5000")).commit();
            }
        });

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (origen.equals("Login")) {
                    // Only codes of exactly four characters are sent. For example, "123" or
                    // "12345" show the invalid-code dialog instead.
                    if (!txtCod.getText().equals("") && txtCod.length() == 4) {
                        String url = Direcciones.UserCode(telefono, txtCod.getText().toString());
                        // This Volley constructor issues a GET and delivers both listeners on the
                        // main thread, so they can update the UI directly.
                        JsonArrayRequest validarCode = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray jsonArray) {
                                // An empty array is ignored, with no dialog, so the user can
                                // simply tap send again.
                                if (jsonArray.length() > 0) {
                                    try {
                                        JSONObject obj = jsonArray.getJSONObject(0);

                                        // Only the string "1" counts as success, and any other
                                        // value shows the incorrect-code dialog. A missing key
                                        // throws, is only logged, and shows nothing.
                                        if (obj.getString("success").equals("1")) {
                                            // Copied into fields because the dialog's click
                                            // listener below reads them after this callback has
                                            // returned.
                                            nombre = obj.getString("nombre");
                                            apellidoP = obj.getString("apellidos");
                                            correo = obj.getString("email");
                                            ubicacionP = obj.getString("ubicacion");

                                            String name = obj.getString("nombre");

                                            Dialogos.dialogAviso(getActivity(), "Aviso", "Bienvenido: " + name.trim(), Effectstype.Newspager, false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // finish only asks for the activity to close, so the
                                                    // calls below still reach it. The login activity
                                                    // leaves the back stack and MainActivity takes its
                                                    // place.
                                                    getActivity().finish();

                                                    SharedPreferences preferences = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                                                    SharedPreferences.Editor editor = preferences.edit();
                                                    // The "Registro" file gets the flag, the phone, and
                                                    // the trimmed name and surname. The email and
                                                    // location are stored exactly as received.
                                                    editor.putBoolean("registrado", true);
                                                    editor.putString("TELEFONO", telefono);
                                                    editor.putString("EMAIL", correo);
                                                    editor.putString("NOMBRE", nombre.trim());
                                                    editor.putString("APELLIDOS", apellidoP.trim());
                                                    editor.putString("UBICACION", ubicacionP);
                                                    editor.apply();

                                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                                    Dialogos.hide();
                                                }
                                            });
                                        } else {
                                            Dialogos.dialogAviso(getActivity(), "Aviso", "El código es incorrecto", Effectstype.Newspager, false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Dialogos.hide();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                // Every Volley failure, timeouts and HTTP errors included, is
                                // shown to the user as a connectivity problem.
                                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Dialogos.hide();
                                    }
                                });
                                volleyError.printStackTrace();
                            }
                        });
                        App.getInstance().addToRequestQueue(validarCode);
                    } else {
                        Dialogos.dialogAviso(getActivity(), "Error", "Escribe un código válido", Effectstype.Newspager, false, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialogos.hide();
                            }
                        });
                    }
                } else if (origen.equals("Recuperar")) {
                    if (!txtCod.getText().equals("") && txtCod.length() == 4) {
                        // Saved in a field because the success listener hands it to
                        // RecuperarPassFragment, which sends it again together with the new
                        // password.
                        codigo = txtCod.getText().toString();
                        String url = Direcciones.RePassTelCode(telefono, codigo);
                        // Built by Direcciones.post rather than the JsonArrayRequest constructor,
                        // but it takes the same pair of listeners.
                        JsonArrayRequest setTelCode = Direcciones.post(url, new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray jsonArray) {
                                if (jsonArray.length() > 0) {
                                    try {
                                        JSONObject obj = jsonArray.getJSONObject(0);

                                        // "1" moves on to the new-password screen and "2" means a
                                        // wrong code. Any other value shows nothing and leaves the
                                        // user on this screen.
                                        if (obj.getString("success").equals("1")) {
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container,
                                                    RecuperarPassFragment.newInstanceState(telefono,codigo)).commit();
                                        } else if (obj.getString("success").equals("2")) {
                                            Dialogos.dialogAviso(getActivity(), "Error", "Escribe un código válido", Effectstype.Newspager, false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    Dialogos.hide();
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Dialogos.hide();
                                    }
                                });
                            }
                        });
                        App.getInstance().addToRequestQueue(setTelCode);
                    } else {
                        Dialogos.dialogAviso(getActivity(), "Error", "Escribe un código válido", Effectstype.Newspager, false, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Dialogos.hide();
                            }
                        });
                    }
                }
            }
        });

        return v;
    }

    /**
     * Sends the SMS resend request to the given URL. Each dialog it can show makes linkSMS visible
     * again when dismissed, undoing the hide done before the call.
     */
    private void Mensajes(String URL) {
        JsonArrayRequest recuperarCode = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                if (jsonArray.length() > 0) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(0);

                        // "2" is the server's limit on SMS sent, "1" a code sent and "0" a data
                        // error. Each of these dialogs restores the button only when its own click
                        // listener runs.
                        if (obj.getString("success").equals("2")) {
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Ha superado el límite de sms enviados", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                    linkSMS.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (obj.getString("success").equals("1")) {
                            Dialogos.dialogAviso(getActivity(), "Aviso", "El código se ha enviado satisfactoriamente", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                    linkSMS.setVisibility(View.VISIBLE);
                                }
                            });
                        } else if (obj.getString("success").equals("0")) {
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Error de datos", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                    linkSMS.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    } catch (JSONException e) {
                        // A malformed reply shows no dialog, so the button is made visible again
                        // right away.
                        e.printStackTrace();
                        linkSMS.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // The SMS button returns only after this dialog is dismissed, just as on the
                // success paths.
                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogos.hide();
                        linkSMS.setVisibility(View.VISIBLE);
                    }
                });
                volleyError.printStackTrace();
            }
        });
        App.getInstance().addToRequestQueue(recuperarCode);
    }

    /**
     * Works like Mensajes for a phone call: it sends the same kind of request, but only handles
     * "1" and "0" and never changes button visibility.
     */
    private void Llamadas(String URL) {
        JsonArrayRequest regresaLlamada = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray jsonArray) {
                if (jsonArray.length() > 0) {
                    try {
                        JSONObject obj = jsonArray.getJSONObject(0);
                        if (obj.getString("success").equals("1")) {
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Pronto recibirás una llamada con el código de verificación", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                }
                            });
                        } else if (obj.getString("success").equals("0")) {
                            Dialogos.dialogAviso(getActivity(), "Error", "Error al realizar la llamada", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Dialogos.hide();
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network or HTTP failures are reported as a connectivity problem. Unlike the SMS
                // path, the error is not logged.
                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogos.hide();
                    }
                });
            }
        });
        App.getInstance().addToRequestQueue(regresaLlamada);
    }
}
