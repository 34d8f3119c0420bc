/*
 * Registration form that either signs up a new user with a password or completes a Facebook
 * sign-in, depending on the Origen argument passed to newInstanceState. onCreateView reads the
 * arguments and, in the Facebook case, hides the password field and prefills the name, surname,
 * email and profile picture. The send button runs annotation-driven validation over the annotated
 * EditText fields; when it passes, a Volley request built from Direcciones is queued. The success
 * code in the first object of the JSON array reply decides which dialog appears. The Cancel flag,
 * cleared only by the send button, tells onDestroy whether to log the user out of Facebook.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MaxLength;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.annotations.RegExp;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegistrarFragment extends Fragment{

    /**
     * FormValidator reads these annotations from the fields at run time, so the fields must
     * already hold the inflated views when validate runs; the order values number the rules of
     * each field in form order.
     */
    @MinLength(value = 3, messageId = R.string.validation_namelength, order = 1)
    @NotEmpty(messageId = R.string.validation_name, order = 1)
    EditText nombre;
    @MinLength(value = 3, messageId = R.string.validation_apeidolength, order = 2)
    @NotEmpty(messageId = R.string.validation_apeido, order = 2)
    EditText apellido;
    /**
     * MinLength and MaxLength of 10 together accept exactly ten characters; an entry of nine or
     * eleven characters fails.
     */
    @MaxLength(value = 10, messageId = R.string.validation_maxlength_number, order = 3)
    @MinLength(value = 10, messageId = R.string.validation_number_length, order = 3)
    @NotEmpty(messageId = R.string.validation_number, order = 3)
    EditText celular;
    @MinLength(value = 3, messageId = R.string.validation_email_length, order = 4)
    @NotEmpty(messageId = R.string.validation_email, order = 4)
    @RegExp(value = EMAIL, messageId = R.string.validation_email, order = 4)
    EditText correo;
    /**
     * The password must have at least seven characters.
     */
    @MinLength(value = 7, messageId = R.string.validation_password_length, order = 5)
    @NotEmpty(messageId = R.string.validation_password, order = 5)
    EditText pass;
    View view;
    Button uno, dos;
    ProfilePictureView perfil;
    ImageView fondo;
    /**
     * Copied from the arguments in onCreateView; fId is also the profile id for the picture, part
     * of the Facebook URL and the IDFACE preference.
     */
    String fId;
    String fNombre;
    String fApellido = "";
    String fCorreo = "";
    String fApPat="";
    /**
     * The code checks for "registro normal" and "registro facebook"; with any other value the form
     * still shows, but validate sends nothing after it passes.
     */
    String origen;
    /**
     * Shared progress dialog, created anew for each request and cancelled by both the success and
     * the error callback.
     */
    SweetAlertDialog pDialog;
    /**
     * Name and surname as typed at send time; the welcome dialog's click handler stores them
     * trimmed.
     */
    String prueba;
    String pruebaAp;
    /**
     * Filled from the server reply on success; of these, only telefono, email and ubicacion are
     * written to preferences.
     */
    String nombreP;
    String correoP;
    String telefonoP;
    String apellidoP;
    String ubicacionP;
    LoginManager mLoginManager;
    /**
     * Starts true, and only the send button sets it to false, so onDestroy logs out of Facebook
     * only if the user never pressed send.
     */
    boolean Cancel = true;

    public static final String EMAIL =
            "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}"
                    + "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+";

    LoginButton loginButton;

    /**
     * The fragment must be created through this method, because onCreateView reads the bundle
     * without a null check and calls equals on Origen.
     */
    public static Fragment newInstanceState(String origen, String id, String nombre, String apellido, String correo, String apellidoP){
        RegistrarFragment f = new RegistrarFragment();
        Bundle bundle = new Bundle();
        bundle.putString("Origen", origen);
        bundle.putString("ID", id);
        bundle.putString("Nombre", nombre);
        bundle.putString("Apellido", apellido);
        bundle.putString("Correo", correo);
        bundle.putString("ApellidoP", apellidoP);
        f.setArguments(bundle);
        return f;
    }

    public RegistrarFragment()
    {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_register, container, false);
        nombre = (EditText) view.findViewById(R.id.txtNombre);
        apellido = (EditText) view.findViewById(R.id.txtApellidos);
        celular = (EditText) view.findViewById(R.id.txtCelular);
        correo = (EditText) view.findViewById(R.id.txtCorreo);
        pass = (EditText) view.findViewById(R.id.txtPassword);
        uno = (Button) view.findViewById(R.id.btnEnviarRegistro);
        dos = (Button) view.findViewById(R.id.btnCancelarRegistro);
        perfil = (ProfilePictureView) view.findViewById(R.id.foto);
        fondo = (ImageView) view.findViewById(R.id.fotoPerfil2);
        perfil.setVisibility(View.GONE);
        fondo.setVisibility(View.GONE);
        View miPrimeraVistaInflada = inflater.inflate (R.layout.fragment_login, container, false);
        loginButton    = (LoginButton) miPrimeraVistaInflada.findViewById (R.id.login_button);
        loginButton.setVisibility(View.VISIBLE);
        setupFab();

        Bundle bundle = getArguments();
        origen = bundle.getString("Origen");
        fId = bundle.getString("ID");
        fNombre = bundle.getString("Nombre");
        fApellido = bundle.getString("Apellido");
        fCorreo = bundle.getString("Correo");
        fApPat = bundle.getString("ApellidoP");

        // A Facebook sign-up asks for no password; the surname box gets fApPat and fApellido
        // joined by a space and trimmed, so an empty fApPat with fApellido "Diaz" gives "Diaz"
        // rather than " Diaz".
        if(origen.equals("registro facebook"))
        {
            pass.setVisibility(View.GONE);
            perfil.setVisibility(View.VISIBLE);
            String nombreC = fApPat + " " + fApellido;
            nombre.setText(fNombre);
            apellido.setText(nombreC.trim());
            correo.setText(fCorreo);
            perfil.setProfileId(fId);
        }

        return view;
    }

    private void setupFab() {
        uno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before validation runs, so once send is pressed, leaving the screen no
                // longer logs out of Facebook, even if the validation fails.
                Cancel = false;
                validate();
            }
        });

        dos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replacing this fragment destroys it while Cancel is still true, so onDestroy
                // logs out of Facebook.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstanceState("5000")).commit();

            }
        });

    }

    private void validate() {

        // Returns false when any annotated field breaks a rule, and the callback shows the message
        // as a popup on that field.
        boolean isValid = FormValidator.validate(
                this,
                new SimpleErrorPopupCallback(getActivity(), true));

        if(isValid)
        {
            if (origen.equals("registro normal")) {
                // The phone is passed first to match the parameter order of registerUser.
                registerUser(celular.getText().toString(), nombre.getText().toString(), apellido.getText().toString(), correo.getText().toString(), pass.getText().toString());
            } else {
                if (origen.equals("registro facebook")) {
                    prueba = nombre.getText().toString();
                    pruebaAp = apellido.getText().toString();
                    pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
                    pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
                    pDialog.setTitleText("Iniciando sesión");
                    pDialog.setContentText("Espere estamos procesando su solicitud...");
                    // The dialog cannot be dismissed while the request is in flight; only the two
                    // response callbacks close it.
                    pDialog.setCancelable(false);
                    pDialog.show();
                    // The URL carries the Facebook id plus the form values as edited, not the
                    // original arguments.
                    String url = Direcciones.getDatosFacebook(fId, prueba, pruebaAp, celular.getText().toString(), correo.getText().toString());
                    JsonArrayRequest ActualizarDatosFace = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(JSONArray jsonArray) {
                            pDialog.cancel();
                            // An empty array, or a success code other than "1", only closes the
                            // progress dialog and shows no message.
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject obj1 = jsonArray.getJSONObject(0);
                                    if (obj1.getString("success").equals("1")) {
                                        nombreP = obj1.getString("nombre");
                                        correoP = obj1.getString("email");
                                        telefonoP = obj1.getString("telefono");
                                        apellidoP = obj1.getString("apellidos");
                                        ubicacionP = obj1.getString("ubicacion");
                                        Dialogos.dialogAviso(getActivity(), "Aviso", "Bienvenido: " + prueba.trim(), Effectstype.Newspager, false, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The activity is finished before MainActivity
                                                // starts, but the fragment is still attached during
                                                // this click, so getActivity still returns it for
                                                // the preferences and the intent.
                                                getActivity().finish();
                                                SharedPreferences prefs =
                                                        getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
                                                SharedPreferences.Editor editor = prefs.edit();
                                                editor.putBoolean("registrado", true);
                                                editor.putString("TELEFONO", telefonoP);
                                                editor.putString("EMAIL", correoP);
                                                // NOMBRE and APELLIDOS take the typed values, while
                                                // TELEFONO, EMAIL and UBICACION come from the server
                                                // reply.
                                                editor.putString("NOMBRE", prueba.trim());
                                                editor.putString("APELLIDOS", pruebaAp.trim());
                                                editor.putString("UBICACION", ubicacionP);
                                                editor.putString("IDFACE", fId);
                                                // apply writes the preferences asynchronously, so
                                                // the click does not wait on disk.
                                                editor.apply();
                                                startActivity(new Intent(getActivity(), MainActivity.class));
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
                            pDialog.cancel();
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexion a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Dialogos.hide();
                                }
                            });
                            volleyError.printStackTrace();
                        }
                    });
                    // Volley runs the request off the main thread and delivers both listeners on
                    // the main thread, where the dialogs are touched.
                    App.getInstance().addToRequestQueue(ActualizarDatosFace);

                }
            }
        }
    }

    /**
     * Shows a progress dialog, sends the sign-up data and, on the reply, returns to login or
     * reports a phone number that is already registered.
     */
    private void registerUser(String telefono, String nombre, String apeido, String correo, String password) {

        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
        pDialog.setTitleText("Registrando");
        pDialog.setContentText("Espere estamos procesando su solicitud...");
        pDialog.setCancelable(false);
        pDialog.show();

        String url = Direcciones.registerUserURL(telefono, nombre, apeido, correo, password);
        // The request is built by Direcciones.post from the URL and the two listeners below.
        JsonArrayRequest req = Direcciones.post(url, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response)
            {
                Log.d("Android",response.toString());
                pDialog.cancel();
                // An empty reply only closes the progress dialog.
                if(response.length() > 0)
                {

                    try
                    {
                        JSONObject userObj = response.getJSONObject(0);
                        // Success code "1" means the account was created, and "2" means the phone
                        // number is already taken; any other code shows nothing.
                        if(userObj.getString("success").equals("1"))
                        {

                            Dialogos.dialogAviso(getActivity(), "Registro Exitoso!", "Te llegará un código de verificación para usarlo en tu próximo inicio de sesión", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // After a successful sign-up the screen goes back to login
                                    // with the same argument as the cancel button.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, LoginFragment.newInstanceState("5000")).commit();
                                    Dialogos.hide();
                                }
                            });

                        }
                        else if(userObj.getString("success").equals("2"))
                        {
                            Dialogos.dialogAviso(getActivity(), "Aviso", "Ya se encuentra un usuario con este teléfono", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Dialogos.hide();
                                }
                            });
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                pDialog.cancel();
                Dialogos.dialogAviso(getActivity(), "Aviso", "Verifica tu conexion a Internet", Effectstype.Newspager, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogos.hide();
                    }
                });
            }
        });
        App.getInstance().addToRequestQueue(req);
    }

    @Override
    public void onDestroy()
    {
        // The SDK is initialized before LoginManager is used; any exception is printed and
        // swallowed, so super.onDestroy always runs.
        if(Cancel) {
            Log.e("REGISTRARFRAGMENT", "Entre");
            try {
                FacebookSdk.sdkInitialize(getActivity());
                mLoginManager = LoginManager.getInstance();
                mLoginManager.logOut();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onDestroy();
    }
}
