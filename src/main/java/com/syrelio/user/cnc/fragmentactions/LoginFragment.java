/*
 * Runs the sign-in screen, all wired up inside onCreateView. It offers a phone-and-password login,
 * a Facebook login, a link to registration and an SMS password-recovery dialog. Each server call
 * is a Volley JsonArrayRequest sent through the App request queue, and only the first object of
 * the returned array is read, branching on its "success" string. On "1" the profile values are
 * held in fragment fields, then written to the "Registro" SharedPreferences when the welcome
 * notice is clicked, and MainActivity is started as this activity finishes. Other results replace
 * R.id.container with RegistrarFragment or RecuperarCodigoFragment, passing the origen string that
 * names the path taken.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.beardedhen.androidbootstrap.BootstrapEditText;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends Fragment {

    /**
     * FormValidator reads these annotations when validate() runs: the phone number must be
     * non-empty and at least 10 characters long, and order 1 puts it ahead of the password checks.
     */
    @NotEmpty(messageId = R.string.validation_number, order = 1)
    @MinLength(value = 10, messageId = R.string.validation_number_length, order = 1)
    BootstrapEditText number;
    /**
     * The password must be non-empty and at least 7 characters long; order 2 checks it after the
     * number.
     */
    @NotEmpty(messageId = R.string.validation_password, order = 2)
    @MinLength(value = 7, messageId = R.string.validation_password_length, order = 2)
    BootstrapEditText password;
    /**
     * This button starts disabled and is enabled or disabled by validate() each time the password
     * text changes.
     */
    BootstrapButton login;
    /**
     * This is kept as a field because the recovery dialog's Enviar handler reads it, and so does
     * the later click that opens RecuperarCodigoFragment, after onClick has returned.
     */
    BootstrapEditText txtTelrecupass;
    TextView link, linkRecuPassword, version;
    View view;
    /**
     * One progress dialog reference is shared by the Facebook flow and loginUser. Each one creates
     * a new dialog and cancels it in its Volley callbacks.
     */
    SweetAlertDialog pDialog;
    /**
     * origen is overwritten just before each fragment switch, so the next screen receives the path
     * that led there. The fields ending in P carry the server's profile values from the response
     * to the later welcome-notice click that saves them.
     */
    String origen = "", url, regid, nombreP, correoP, telefonoP, apellidoP, ubicacionP;

    LoginButton loginButton;
    LoginManager mLoginManager;
    CallbackManager callbackManager;
    /**
     * These are filled from the Facebook Graph response, and any optional field that is missing
     * becomes "". They are then passed to RegistrarFragment when the server knows no account for
     * the id.
     */
    String user_id, fname, lname, email, mname, name;

    public LoginFragment() {
    }

    /**
     * The only way shown to attach the "REGID" argument is this factory. loginUser reads it back
     * with getArguments(), which returns null for a fragment built with the bare constructor, so
     * the lookup there would throw.
     */
    public static Fragment newInstanceState(String regId) {
        LoginFragment f = new LoginFragment();
        Bundle args = new Bundle();
        args.putString("REGID", regId);
        f.setArguments(args);
        return f;
    }

    /**
     * The result is true only when an active network exists and reports itself connected. A null
     * NetworkInfo, which means no network, gives false. The method uses getActivity(), so it must
     * run while the fragment is attached.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The SDK is initialised before the CallbackManager and LoginManager are used. The
        // CallbackManager is the object onActivityResult forwards results to.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();

        // Logging out on every view creation drops any earlier Facebook session, so each press of
        // the button starts a new login. Failures are only printed.
        try {
            mLoginManager = LoginManager.getInstance();
            mLoginManager.logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }

        view = inflater.inflate(R.layout.fragment_login, container, false);

        loginButton = (LoginButton) view.findViewById(R.id.login_button);


        // Binding the button to this fragment sends the Facebook login result to this fragment's
        // onActivityResult, which passes it on to callbackManager.
        loginButton.setFragment(this);
        // The "email" permission is what lets the Graph response below include the email key.
        // Without it that field falls back to "".
        loginButton.setReadPermissions(Arrays.asList("email", "public_profile"));

        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // "1" is stored under BOTON in "Registro" as soon as Facebook reports success.
                // This happens before the profile is fetched and whatever the server later
                // answers.
                SharedPreferences pref = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString("BOTON", "1");
                editor.apply();
                // The dialog cannot be cancelled by the user. It is closed by pDialog.cancel() in
                // both Volley listeners and in the JSONException handler, which together cover
                // every outcome of the Graph callback.
                pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
                pDialog.setTitleText("Procesando");
                pDialog.setContentText("Espere estamos procesando su solicitud...");
                pDialog.setCancelable(false);
                pDialog.show();

                // The button is hidden while the profile and account lookups run, so a second
                // login cannot start. Every outcome branch makes it visible again.
                loginButton.setVisibility(View.GONE);

                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(
                                    JSONObject jsonObject,
                                    GraphResponse graphResponse) {
                                Log.v("LoginActivity", graphResponse.toString());
                                try {
                                    // A null profile is turned into a JSONException, so it takes
                                    // the same path as a parse failure: log out, show the button
                                    // again, and show the error notice.
                                    if (jsonObject != null) {

                                        // Only "id" is required. If it is absent, getString throws
                                        // and the error path runs, while the other keys are
                                        // checked with has() and default to "".
                                        user_id = jsonObject.getString("id");
                                        if (jsonObject.has("name")) {
                                            name = jsonObject.getString("name");
                                        } else {
                                            name = "";
                                        }
                                        if (jsonObject.has("first_name")) {
                                            fname = jsonObject.getString("first_name");
                                        } else {
                                            fname = "";
                                        }
                                        if (jsonObject.has("last_name")) {
                                            lname = jsonObject.getString("last_name");
                                        } else {
                                            lname = "";
                                        }
                                        if (jsonObject.has("email")) {
                                            email = jsonObject.getString("email");
                                        } else {
                                            email = "";
                                        }
                                        if (jsonObject.has("middle_name")) {
                                            mname = jsonObject.getString("middle_name");
                                        } else {
                                            mname = "";
                                        }
                                        // The server is asked whether an account exists for this
                                        // Facebook id, and its answer decides between logging in
                                        // and registering.
                                        String url = Direcciones.getIdFacebook(user_id);
                                        JsonArrayRequest LoginF = new JsonArrayRequest(url,
                                                new Response.Listener<JSONArray>() {
                                                    @Override
                                                    public void onResponse(JSONArray response) {
                                                        pDialog.cancel();
                                                        loginButton.setVisibility(View.VISIBLE);
                                                        // An empty array still closes the dialog and shows
                                                        // the button again, but shows no message and changes
                                                        // no screen.
                                                        if (response.length() > 0) {
                                                            try {
                                                                JSONObject obj = response.getJSONObject(0);
                                                                //Validamos si puede entrar al usuario o no
                                                                if (obj.getString("success").equals("1")) {
                                                                    // Unlike the phone login, this path takes the phone
                                                                    // number from the server's telefono field, because
                                                                    // the user typed none.
                                                                    nombreP = obj.getString("nombre");
                                                                    correoP = obj.getString("email");
                                                                    telefonoP = obj.getString("telefono");
                                                                    apellidoP = obj.getString("apellidos");
                                                                    ubicacionP = obj.getString("ubicacion");
                                                                    String name = obj.getString("nombre");
                                                                    Dialogos.dialogAviso(getActivity(), "Aviso", "Bienvenido: " + name.trim(),
                                                                            Effectstype.Newspager, false, new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    getActivity().finish();
                                                                                    // The preferences are written only when the welcome
                                                                                    // notice is clicked, not when the response arrives.
                                                                                    // This path also stores the Facebook id under
                                                                                    // IDFACE, which the phone login does not.
                                                                                    SharedPreferences pref = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                                                                                    SharedPreferences.Editor editor = pref.edit();
                                                                                    editor.putBoolean("registrado", true);
                                                                                    editor.putString("TELEFONO", telefonoP);
                                                                                    editor.putString("EMAIL", correoP);
                                                                                    editor.putString("NOMBRE", nombreP.trim());
                                                                                    editor.putString("APELLIDOS", apellidoP.trim());
                                                                                    editor.putString("UBICACION", ubicacionP);
                                                                                    editor.putString("IDFACE", user_id);
                                                                                    editor.apply();
                                                                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                                                                    Dialogos.hide();
                                                                                }
                                                                            });
                                                                } else if (obj.getString("success").equals("0")) {
                                                                    // Success "0" opens registration with the Facebook
                                                                    // values filled in. Any other success value leaves
                                                                    // the user on this screen with only the button
                                                                    // restored.
                                                                    origen = "registro facebook";
                                                                    getActivity().getSupportFragmentManager().beginTransaction()
                                                                            .replace(R.id.container, RegistrarFragment.newInstanceState(origen, user_id, fname, lname, email, mname))
                                                                            .commit();
                                                                }
                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    }
                                                }, new Response.ErrorListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                                // On a network or server error the Facebook session
                                                // is also logged out, so the next press runs a full
                                                // Facebook login instead of reusing the token.
                                                pDialog.cancel();
                                                mLoginManager.logOut();
                                                loginButton.setVisibility(View.VISIBLE);
                                                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false,
                                                        new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                Dialogos.hide();
                                                            }
                                                        });
                                                error.printStackTrace();
                                            }
                                        });
                                        App.getInstance().addToRequestQueue(LoginF);
                                    } else {
                                        throw new JSONException("Sin datos del perfil");
                                    }
                                } catch (JSONException e) {
                                    // The SDK is initialised again before logging out, and any
                                    // failure there is only printed, so the button and the error
                                    // notice still appear.
                                    pDialog.cancel();
                                    try {
                                        FacebookSdk.sdkInitialize(getActivity());
                                        mLoginManager = LoginManager.getInstance();
                                        mLoginManager.logOut();
                                    } catch (Exception f) {
                                        f.printStackTrace();
                                    }
                                    loginButton.setVisibility(View.VISIBLE);
                                    Dialogos.dialogAviso(getActivity(), "Error", "Ha ocurrido un error al tratar de obtener sus datos",
                                            Effectstype.Newspager, false, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    Dialogos.hide();
                                                }
                                            });
                                    e.printStackTrace();
                                }
                            }
                        });

                Bundle parameters = new Bundle();
                // This field list decides which keys the callback can find with has(); a key not
                // listed here always falls back to "".
                parameters.putString("fields", "id,name,email,first_name,last_name,middle_name,picture{url}");
                request.setParameters(parameters);
                // The request runs off the caller's thread, and onCompleted fires later, while the
                // progress dialog is showing.
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                // The button was never hidden on this path (only onSuccess hides it), so the toast
                // is all that is needed.
                Toast.makeText(getActivity(), "Se ha cancelado el inicio de sesión con Facebook, por favor intentelo nuevamente", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(getActivity(), "Ha ocurrido un error al tratar de iniciar sesión, por favor intentelo nuevamente", Toast.LENGTH_LONG).show();
            }
        });

        number = (BootstrapEditText) view.findViewById(R.id.txtNumber);
        password = (BootstrapEditText) view.findViewById(R.id.txtPassword);
        login = (BootstrapButton) view.findViewById(R.id.btnLogin);
        link = (TextView) view.findViewById(R.id.linker);
        linkRecuPassword = (TextView) view.findViewById(R.id.linkolvpass);
        // The registration link works only when online. It passes empty strings for every Facebook
        // value, so RegistrarFragment gets just the origen "registro normal".
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline() == true) {
                    origen = "registro normal";
                    getActivity().getSupportFragmentManager().beginTransaction()
                            .replace(R.id.container, RegistrarFragment.newInstanceState(origen, "", "", "", "", ""))
                            .commit();
                } else {
                    Toast.makeText(getActivity(), "Verifica tu conexión a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The button stays disabled until validate() passes. Only the password watcher calls
        // validate(), so the button state is recomputed when the password is edited, though both
        // fields are checked then.
        login.setEnabled(false);
        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change to the password text runs the full annotation check over both
                // fields.
                validate();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline() == true) {
                    // The raw field text is passed on, and no further checks happen here beyond
                    // what validate() already enforced to enable the button.
                    loginUser(number.getText().toString(), password.getText().toString());
                } else {
                    Toast.makeText(getActivity(), "Verifica tu conexión a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });
        linkRecuPassword.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("InflateParams")
            @Override
            public void onClick(View v) {
                if (isOnline() == true) {
                    // A dialog built from the ingresa_telefono layout asks for the phone number to
                    // recover.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View dialogView = inflater.inflate(R.layout.ingresa_telefono, null);
                    txtTelrecupass = (BootstrapEditText) dialogView.findViewById(R.id.telpass);
                    // origen is set to "Recuperar" when the dialog opens, and
                    // RecuperarCodigoFragment later receives this value.
                    origen = "Recuperar";
                    alertDialog.setView(dialogView).setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The number must be exactly 10 characters. For example, "5512345678"
                            // sends the request, while a 9-character entry shows the "correct
                            // number" error and sends nothing.
                            if (!txtTelrecupass.getText().toString().equals("") && txtTelrecupass.length() == 10) {
                                // The "sms" argument goes to Direcciones alongside the phone
                                // number when it builds the recovery URL.
                                String url = Direcciones.RePassTelTipo(txtTelrecupass.getText().toString(), "sms");
                                JsonArrayRequest RePassCel = new JsonArrayRequest(url,
                                        new Response.Listener<JSONArray>() {
                                            @Override
                                            public void onResponse(JSONArray response) {
                                                if (response.length() > 0) {
                                                    try {
                                                        JSONObject obj = response.getJSONObject(0);
                                                        //Validamos si puede entrar al usuario o no
                                                        if (obj.getString("success").equals("1")) {
                                                            // Success "1" shows a notice, and clicking it opens
                                                            // RecuperarCodigoFragment with the number read again
                                                            // from the dialog field.
                                                            Dialogos.dialogAviso(getActivity(), "Aviso", "Recibiras un código para reestablecer tu contraseña",
                                                                    Effectstype.Newspager, false, new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Dialogos.hide();
                                                                            getActivity().getSupportFragmentManager().beginTransaction()
                                                                                    .replace(R.id.container, RecuperarCodigoFragment.newInstanceState
                                                                                            (txtTelrecupass.getText().toString(), origen))
                                                                                    .commit();
                                                                        }
                                                                    });
                                                        } else if (obj.getString("success").equals("2")) {
                                                            // "2" means no user has that number; any other value
                                                            // gets a generic error. An empty array shows nothing
                                                            // at all.
                                                            Dialogos.dialogAviso(getActivity(), "Error", "No existe usuario con ese número de celular",
                                                                    Effectstype.Newspager, false, new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            Dialogos.hide();
                                                                        }
                                                                    });
                                                        } else {
                                                            Dialogos.dialogAviso(getActivity(), "Error", "Ha ocurrido un error intentelo nuevamente",
                                                                    Effectstype.Newspager, false, new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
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
                                    public void onErrorResponse(VolleyError error) {
                                        // A Volley error gets the same connectivity notice as the
                                        // other flows, and nothing else changes.
                                        Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false,
                                                new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        Dialogos.hide();
                                                    }
                                                });
                                        error.printStackTrace();
                                    }
                                });
                                App.getInstance().addToRequestQueue(RePassCel);
                            } else {
                                Dialogos.dialogAviso(getActivity(), "Error", "Escribe un número de celular correcto",
                                        Effectstype.Newspager, false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                Dialogos.hide();
                                            }
                                        });
                            }
                        }
                    });
                    alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // Back presses and outside taps are ignored, so only Enviar or Cancelar can
                    // close the dialog.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                } else {
                    Toast.makeText(getActivity(), "Verifica tu conexión a Internet", Toast.LENGTH_LONG).show();
                }
            }
        });

        // The label shows the package versionCode, for example versionCode 12 gives "V.12".
        version = (TextView) view.findViewById(R.id.version);
        version.setText("V." + getCodeVersion());

        return view;
    }

    /**
     * The method returns the app's versionCode as a string. If the package lookup fails, the
     * initial 0 is kept and "0" is returned.
     */
    public String getCodeVersion() {
        int v = 0;
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            v = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v + "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding the result to callbackManager is what makes the FacebookCallback fire.
        // Without it, onSuccess, onCancel and onError would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows a blocking progress dialog and posts the number and password to the URL from
     * Direcciones. It then acts on the first object of the response: "1" logs in, "2" moves to
     * code verification, and anything else reports invalid data.
     */
    private void loginUser(String user, String password) {
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
        pDialog.setTitleText("Iniciando sesión");
        pDialog.setContentText("Espere un momento...");
        pDialog.setCancelable(false);
        pDialog.show();

        // REGID is read from the arguments set by newInstanceState, and this throws if the
        // fragment was created without them.
        regid = getArguments().getString("REGID");
        // The URL is built from the typed number and password, and Direcciones.post then wraps it
        // in the JsonArrayRequest with the listeners below.
        url = Direcciones.loginUserURL(user, password);

        // making fresh volley request and getting json
        JsonArrayRequest req = Direcciones.post(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("Android", response.toString());
                pDialog.cancel();
                // An empty array only closes the progress dialog, and the user gets no message.
                if (response.length() > 0) {
                    try {
                        JSONObject userObj = response.getJSONObject(0);
                        //Validamos si puede entrar al usuario o no
                        if (userObj.getString("success").equals("1")) {
                            // No telefono is read here. The phone number that gets saved is the
                            // text the user typed into the number field.
                            nombreP = userObj.getString("nombre");
                            correoP = userObj.getString("email");
                            apellidoP = userObj.getString("apellidos");
                            ubicacionP = userObj.getString("ubicacion");
                            String name = userObj.getString("nombre");
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Bienvenido: " + name.trim(),
                                    Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getActivity().finish();
                                    SharedPreferences pref = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = pref.edit();
                                    editor.putBoolean("registrado", true);
                                    // The saved TELEFONO is the current number field text, read at
                                    // click time, not a value from the server.
                                    editor.putString("TELEFONO", number.getText().toString());
                                    editor.putString("EMAIL", correoP);
                                    editor.putString("NOMBRE", nombreP.trim());
                                    editor.putString("APELLIDOS", apellidoP.trim());
                                    editor.putString("UBICACION", ubicacionP);
                                    editor.apply();
                                    startActivity(new Intent(getActivity(), MainActivity.class));
                                    Dialogos.hide();
                                }
                            });

                        } else if (userObj.getString("success").equals("2")) {
                            // Success "2" sends the typed number and origen "Login" to
                            // RecuperarCodigoFragment instead of logging in.
                            origen = "Login";
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.container, RecuperarCodigoFragment.newInstanceState(user, origen))
                                    .commit();
                        } else {
                            // Every success value other than "1" or "2" ends here, for example "0"
                            // shows "Los datos no son válidos".
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Los datos no son válidos", Effectstype.Newspager, false,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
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
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed first so that the notice is not hidden behind it.
                pDialog.cancel();
                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexión a Internet", Effectstype.Newspager, false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialogos.hide();
                            }
                        });
            }
        });
        // Adding request to volley request queue
        App.getInstance().addToRequestQueue(req);

    }

    /**
     * FormValidator checks this fragment's annotated fields, and the result enables or disables
     * login. For example, a 10-digit number with a 6-character password keeps the button disabled,
     * and typing a seventh character enables it.
     */
    private void validate() {
        boolean isValid = FormValidator.validate(this, new SimpleErrorPopupCallback(getActivity(), true));
        login.setEnabled(isValid);
    }
}
