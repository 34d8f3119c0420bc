/*
 * Lets the user request a taxi from a prefilled pickup form. newInstanceState packs street,
 * colonia, coordinates, price text and price id into the arguments bundle, and onCreateView reads
 * them back. A valid tap on the request button goes through validate, which sends pedirTaxi at
 * most once while the shared op counter stays above zero. pedirTaxi posts the form through
 * Retrofit and branches on the JSON "success" code. On code "1" it saves the service data in the
 * "Servicio" preferences and swaps the container to MapLocalizacionFragment; every other outcome
 * shows a message and lets op return to 0.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.Retrofit.UrlsRetrofit;
import com.syrelio.user.cnc.activities.MainActivity;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;
import com.syrelio.user.cnc.utils.Dialogos;

import eu.inmite.android.lib.validations.form.FormValidator;
import eu.inmite.android.lib.validations.form.annotations.MinLength;
import eu.inmite.android.lib.validations.form.annotations.NotEmpty;
import eu.inmite.android.lib.validations.form.callback.SimpleErrorPopupCallback;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PedirFragment extends Fragment {

    View view;

    /**
     * FormValidator.validate(this, ...) in validate() reads the annotations on these fields. The
     * order values rank the checks: street first, then colonia, then reference. numberText carries
     * no annotation, so an empty house number is never rejected.
     */
    @MinLength(value = 3, messageId = R.string.validation_calle_length, order = 1)
    @NotEmpty(messageId = R.string.validation_calle, order = 1)
    public EditText calleText;

    @MinLength(value = 3, messageId = R.string.validation_colonia_length, order = 2)
    @NotEmpty(messageId = R.string.validation_colonia, order = 2)
    public EditText coloniaText;

    public EditText numberText;

    @NotEmpty(messageId = R.string.validation_reference, order = 4)
    public EditText referenceText;

    /**
     * The spinner's selected item is sent to the server as the service type in pedirTaxi.
     */
    @NotEmpty(messageId = R.string.validation_type)
    private Spinner mSpinner;


    /**
     * Keys of the arguments bundle. newInstanceState writes them and onCreateView reads them back;
     * both coordinates travel as strings.
     */
    public static final String ARG_CALLE = "CALLE";
    public static final String ARG_COLONIA = "COLONIA";
    public static final String ARG_X = "LOCATIONX";
    public static final String ARG_Y = "LOCATIONY";
    public static final String PRECIO = "PRECIO";
    public static final String IDPRECIO = "IDPRECIO";
    // Estas variables obtendran el valor de los parametros enviados
    String calle;
    String colonia;
    String latitud;
    String longitud;
    /**
     * price is only displayed in textViewInfo, while idprice is what the server receives.
     */
    String price;
    String idprice;

    /**
     * Phone number from the "Registro" preferences, or "S/N" when none was saved; it identifies
     * the requester in pedirTaxi.
     */
    String telefono;
    SweetAlertDialog pDialog;
    String respuesta;
    Call<ResponseBody> responseBodyCall;
    TextView textViewInfo;

    /**
     * uno is the cancel button and dos the request button.
     */
    Button uno,dos;

    /**
     * Coordinates are turned into text with "" + double, so 19.5 becomes "19.5"; that text is sent
     * to the server unchanged and saved with the order. calle and colonia must not be null,
     * because onCreateView calls toString() on them.
     */
    public static Fragment newInstanceState(final String calle, final String colonia, final double latx, final double laty,
                                            final String price, final String  idprice) {

        Bundle args = new Bundle();
        args.putString(ARG_CALLE, calle);
        args.putString(ARG_COLONIA, colonia);
        args.putString(ARG_X, "" + latx);
        args.putString(ARG_Y, ""+ laty);
        args.putString(PRECIO, price);
        args.putString(IDPRECIO, idprice);

        Fragment fragment = new PedirFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; the
     * values survive recreation through the arguments bundle, not through constructor parameters.
     */
    public PedirFragment() {

    }

    ActionBar aBar;
    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_pedir,container,false);
        AppCompatActivity act = (AppCompatActivity) getActivity();
        // The action bar is hidden while this form is shown and kept in aBar. Confirming the
        // cancel dialog or a successful request shows it again.
        aBar = act.getSupportActionBar();
        if(aBar != null){
            aBar.hide();
        }
        calleText = (EditText) view.findViewById(R.id.fCalle);
        coloniaText = (EditText) view.findViewById(R.id.fColonia);
        numberText = (EditText) view.findViewById(R.id.fNumero);
        referenceText = (EditText) view.findViewById(R.id.fReferencia);
        textViewInfo = (TextView) view.findViewById(R.id.textinfo);
        uno = (Button) view.findViewById(R.id.btnCancelarViaje);
        dos = (Button) view.findViewById(R.id.btnPedirViaje);

        SharedPreferences datousuario = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        telefono = datousuario.getString("TELEFONO","S/N");

        this.mSpinner = (Spinner) view.findViewById(R.id.tipo);
        // This must run after uno and dos are looked up, since setupFab attaches listeners to
        // them.
        setupFab();
        // obtenemos los parametros de la actividad anterior

        calle = getArguments().get(ARG_CALLE).toString();
        colonia = getArguments().get(ARG_COLONIA).toString();
        latitud = getArguments().get(ARG_X).toString();
        longitud = getArguments().get(ARG_Y).toString();
        // getString returns null when a key is missing. If either price value is null, idprice
        // becomes "1" even when the other was given. Example: price null and idprice "3" gives
        // idprice "1".
        price = getArguments().getString(PRECIO);
        idprice = getArguments().getString(IDPRECIO);
        calleText.setText(calle);
        coloniaText.setText(colonia.trim());
        if(price == null || idprice == null){
            idprice = "1";
        }
        textViewInfo.setText(price);

        // The root view must be focusable and focused to receive key events. The listener then
        // consumes the back key's ACTION_DOWN by returning true, so back does nothing here; every
        // other key or action returns false and is handled normally.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Bloquea el boton atras mientras se pide el servicio
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK ) {

                        return true;

                    }
                }
                return false;
            }
        });
        return view ;
    }


    private void setupFab(){
        uno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

              // The cancel button only opens a confirmation dialog. The first listener leaves to a
              // fresh MainActivity and restores the action bar; the second only closes the dialog
              // and stays on the form.
              Dialogos.dialogShow(getActivity(),getActivity().getResources().getString(R.string.dialogo_titulo1),
                      getActivity().getString(R.string.cancelar_pedir), Effectstype.Newspager, new View.OnClickListener() {
                          @Override
                          public void onClick(View view) {
                              getActivity().finish();
                              startActivity(new Intent(getActivity(), MainActivity.class));
                              aBar.show();
                              Dialogos.hide();
                          }
                      }, new View.OnClickListener() {
                          @Override
                          public void onClick(View v) {
                              Dialogos.hide();

                          }
                      },false);



            }
        });

        dos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validate();
            }
        });
    }
    /**
     * Guards against duplicate requests. Each valid tap increments op, and only the tap that makes
     * it 1 sends. Example: two quick taps give op 1 (sent) and op 2 (ignored). After an error
     * resets op to 0, the next tap makes it 1 and sends again. The success path never resets op,
     * because it leaves this screen.
     */
    int op = 0;
    private void validate(){

        // Runs the field annotations; on a failure SimpleErrorPopupCallback reports the error as a
        // popup and nothing is sent.
        boolean valid = FormValidator.validate(this, new SimpleErrorPopupCallback(getActivity(), true));
        if (valid){

            // Solo se envia la primera solicitud hasta que op vuelva a 0
            op++;
            if(op == 1) {
                // The number and colonia are joined into one argument, so "12" and "Centro" become
                // "12 Col: Centro".
                pedirTaxi(telefono, calleText.getText().toString(), numberText.getText().toString() + " Col: " + coloniaText.getText().toString(),
                        referenceText.getText().toString(), mSpinner.getSelectedItem().toString());
            }
        }

    }
    private void pedirTaxi(String telefono, String calle, String numero, String referencia, String tipo){
        // A non-cancelable progress dialog blocks the form until one of the callbacks below
        // cancels it.
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
        pDialog.setTitleText("Pidiendo Servicio");
        pDialog.setContentText("Espere estamos procesando su solicitud...");
        pDialog.setCancelable(false);
        pDialog.show();

        // The request carries the form values plus the stored latitude, longitude and idprice.
        // Retrofit runs it off the main thread and delivers the callbacks on the main thread, so
        // they may touch views directly.
        responseBodyCall = UrlsRetrofit.URLS_RETROFIT.pedirTaxi(telefono,calle,numero, referencia, tipo, latitud,longitud,idprice);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try{
                    // For a non-2xx reply body() is null, so the resulting exception also goes to
                    // the catch, which closes the dialog, resets op and tells the user.
                    respuesta =response.body().string();
                    Log.e("res", respuesta);
                    final JSONObject datosusuario = new JSONObject(respuesta);

                    // A reply without a "success" key makes getString throw JSONException, which
                    // lands in the catch below like any other malformed reply.
                    if (datosusuario.getString("success").equals("1")) {

                        pDialog.cancel();
                        aBar.show();
                        SharedPreferences pedido = getActivity().getSharedPreferences("Servicio", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorped = pedido.edit();

                        // The same service id is saved under both "id_servicio" and
                        // "cancelarservicio", with status 0 and the pickup coordinates. commit()
                        // writes these synchronously, before MapLocalizacionFragment replaces this
                        // form.
                        editorped.putString("id_servicio",datosusuario.getString("id_servicio"));
                        editorped.putInt("status_servicio",0);
                        editorped.putString("cancelarservicio", datosusuario.getString("id_servicio"));
                        editorped.putString("latitudusuario",latitud);
                        editorped.putString("longitudusuario",longitud);
                        editorped.commit();

                        getActivity().getSupportFragmentManager().beginTransaction()
                                .replace(R.id.container, new MapLocalizacionFragment())
                                .commit();

                    } else if(datosusuario.getString("success").equals("2")){
                        // Code "2" means an inactive account. op is reset only when the user taps
                        // the dialog's button.
                        pDialog.cancel();
                        Dialogos.dialogAviso(getActivity(),"Usuario inactivo","Por favor contacte al administrador",Effectstype.Newspager,false, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                op = 0;
                                Dialogos.hide();
                            }
                        });
                    }else if(datosusuario.getString("success").equals("0")){
                        pDialog.cancel();
                        // Code "0" shows the server's own "mensaje" text, and op is again reset on
                        // tapping the button.
                        Dialogos.dialogAviso(getActivity(),"Quiero Taxi",datosusuario.getString("mensaje"),Effectstype.Newspager,false, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                op = 0;
                                Dialogos.hide();
                            }
                        });
                    }else{
                        // Any other code closes the progress dialog and resets op at once without
                        // telling the user, so the next tap sends a new request.
                        pDialog.cancel();
                        Log.e("entre asd", "");
                        op = 0;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    pDialog.cancel();
                    Log.e("entre al catch", "" + e.getMessage());
                    // Here op is reset before the error dialog appears, unlike the branches above,
                    // so a retry is possible without dismissing it.
                    op = 0;
                    Dialogos.dialogAviso(getActivity(),"Quiero Taxi","Ha ocurrido un error intentelo nuevamente",Effectstype.Newspager,false, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Dialogos.hide();
                        }
                    });
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures such as no connection or a timeout come here. op returns to 0
                // only when the user dismisses the connection warning.
                Log.e("tomartaxierror","::" + t.getMessage());
                pDialog.cancel();
                Dialogos.dialogAviso(getActivity(),"AvisoTomarTaxi","Verifica tu conexion a Internet",Effectstype.Newspager,false, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Dialogos.hide();
                        op =0;
                        Log.e("tomarTaxi","msg conexion");
                    }
                });

            }
        });

    }
    /**
     * Returns the Wi-Fi link speed from WifiInfo when the active network is Wi-Fi. On mobile data
     * it returns TelephonyManager's network type constant, and for any other network type it
     * returns 0. The two non-zero results are on different scales, so callers must check the
     * network type before comparing them.
     */
    private  int isHighBandwidth() {
        int result = 0; // Wifi: velocidad del enlace; datos moviles: tipo de red; otro: 0
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            WifiManager wm = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            // These lines only log the current Wi-Fi connection details; they do not affect the
            // result.
            Log.e("WIFISTATE", "SSID:: " + wm.getConnectionInfo().getSSID());
            Log.e("WIFISTATE", "RSSI:: " + wm.getConnectionInfo().getRssi());
            Log.e("WIFISATE", "suplicant:: " + wm.getConnectionInfo().getSupplicantState());
            Log.e("WIFISTATE", "---:: " + wm.getConnectionInfo().getFrequency());
            result = wm.getConnectionInfo().getLinkSpeed();
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            result = tm.getNetworkType();
        }
        return result;
    }
}
