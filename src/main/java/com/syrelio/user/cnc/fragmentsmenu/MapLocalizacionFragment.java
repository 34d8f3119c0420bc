/*
 * Shows a map of the user's position and carries a taxi request through its states from one
 * screen. With no active service, meaning id_servicio is "0" in the "Servicio" preferences, the
 * fused location client places a user marker, getLocationInfo reverse-geocodes it and fetches a
 * local price, and three buttons refresh the position or open the request or reservation screens.
 * With an active service, onCreateView picks a panel from the stored status. While the fragment is
 * resumed, a Handler calls checarServicio every 1500 ms, and the status in each reply switches
 * panels, draws taxi markers or ends the service. The "Servicio" preferences are the shared state
 * between these steps: service id, status, user coordinates and cached taxi details, all reset by
 * limpiarServicioPref. actualizarEstado sends status changes the other way, to the server.
 */
package com.syrelio.user.cnc.fragmentsmenu;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.markushi.ui.CircleButton;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beardedhen.androidbootstrap.BootstrapButton;
import com.facebook.login.widget.LoginButton;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.Retrofit.UrlsRetrofit;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.fragmentactions.PedirFragment;
import com.syrelio.user.cnc.fragmentactions.ReservaFragment;
import com.syrelio.user.cnc.servicio.Notificacion;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import me.velronia.wavedrawable.WaveDrawable;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * The fragment is its own Play services connection callback and fused location listener;
 * getLocation registers it with the client, and the lifecycle methods add and remove it as a
 * location listener.
 */
public class MapLocalizacionFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener{
    /**
     * textDireccion is the first address line and textEstado the second; getLocationInfo fills
     * both, and the offline paths put a message in the first and clear the second.
     */
    TextView textEstado, textDireccion;
    TextView txtTiempoCamino, txtDistanciaCamino;
    MapView mapView;
    GoogleMap map;
    /**
     * Parts of the last reverse-geocoded address. calle starts as a single space, and colonia,
     * municipio and estado start empty until a reply with four or five comma-separated parts
     * arrives.
     */
    String calle = " ", colonia = "", municipio = "", estado = "";
    /**
     * Last user position placed as a marker by updatePosition, onConnected or onLocationChanged.
     */
    LatLng UBICACION;
    SweetAlertDialog pDialog;
    CircleButton btnrigth, btncenter, btnleft;
    private LocationManager locationManager;
    private Location location;
    /**
     * Cached result of the GPS provider check; every path that acts on it reads the
     * LocationManager again first, so the stored value is only as fresh as the last such read.
     */
    boolean GPSEnabled = false;
    AlertDialog.Builder alertDialog;
    /**
     * Start as the fixed initial camera coordinates set in onCreateView and are replaced by each
     * location reading. The center button passes them on to PedirFragment.
     */
    double latitude;
    double longitude;

    View view;
    RelativeLayout relativeLayoutPedido, relativeLayoutSinServicio, relativeLayoutIncio, relativeLayoutDatosTaxi, relativeLayoutCamino;
    /**
     * The "Servicio" file holds id_servicio, status_servicio, categoria, id_carro, latitudusuario,
     * longitudusuario and the cached taxi fields (nombreTaxi, placasTaxi, carroTaxi, telefonoTaxi,
     * imagenTaxi, datosTaxi, datosTaxiVisible).
     */
    SharedPreferences preferenceService;
    SharedPreferences.Editor editorService;
    /**
     * Rebuilt by every checarServicio call and shown from its callbacks when the poll cannot get a
     * usable reply.
     */
    Toast toast;
    /**
     * Obtención de los datos del precio
     * */

    String precio = "3", id_precio = "1";
    /**
     * Cancelacion de servicio
     **/

    ProgressDialog progressDialog;
    /**
     * Holds whichever Retrofit call was started last, by checarServicio or actualizarEstado; each
     * new call replaces the reference.
     */
    Call<ResponseBody> responseBodyCall;
    /**
     * Raw body text of the latest Retrofit reply, shared by both Retrofit callbacks.
     */
    String respuesta;
    /**
     * Facebook login
     **/
    LoginButton loginButton;
    /**
     * The "Registro" file holds ocultar, IDFACE, BOTON, TELEFONO and UBICACION;
     * setUbicacionUsuario opens the same file through its own reference.
     */
    SharedPreferences prefsRegistro;
    SharedPreferences.Editor editorRegistro;
    /**
     * Obtener servicio
     */
    String ID_SERVICIO = "0";

    /**
     * Obtener estatus
     */
    int ESTATUS_SERVICIO = -1;
    /**
     * SERVICIOS NOTIFICACION
     *
     */
    Notificacion notificacion;
    /**
     * SERVICIOS GOOGLE
     **/
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built once in getLocation and reused by onConnected and onResume whenever updates are
     * registered.
     */
    private LocationRequest mLocationRequest;
    private FusedLocationProviderApi mFusedLocationProviderApi;
    /**
     * TASK
     */
    private Handler mHandler;
    /**
     * Polling period; together with the counter below it sets how long a request may stay at
     * status 0.
     */
    int mInterval = 1500; // milisegundos entre cada consulta del servicio
    /**
     * Number of polls seen while the stored status is 0. It goes back to 0 on reaching 80 and in
     * every limpiarLayouts call.
     */
    int contado = 0;
    boolean verifica = false;
    /**
     * Each run starts one asynchronous status query and posts itself again before looking at the
     * counter, so the chain goes on until stopRepeatingTask removes the pending post. The counter
     * reads the stored status, not the reply of this query. Example: 80 runs at 1500 ms apart are
     * 120000 ms, so a request still stored as status 0 after about two minutes sends status "7".
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            checarServicio();
            mHandler.postDelayed(mStatusChecker, mInterval);
            if (preferenceService.getInt("status_servicio", -1) == 0) {
                contado++;
                if (contado == 80) {
                    verifica = true;
                    contado = 0;
                    actualizarEstado("7");
                }
            }
        }
    };
    /**
     * Runs the first check at once on the calling thread; every later run comes from the Handler.
     * onPause removes the pending post, so each resume starts a single chain.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }

    /**
     * Only removes the run waiting in the Handler. A checarServicio reply already in flight still
     * arrives and can still change panels.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }
    /**
     * METODOS GOOGLE
     **/
    private void getLocation() {
        // High accuracy with interval 0 and fastest interval 5000 ms: updates are asked for as
        // often as possible but delivered at most once every 5 seconds.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(0);
        mLocationRequest.setFastestInterval(5000);
        mFusedLocationProviderApi = LocationServices.FusedLocationApi;
        // The client is tied to the host activity and connects asynchronously. Its connection
        // completes in onConnected, which is where location updates are first registered; a failed
        // or suspended connection reconnects straight away.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }
    /**
     * TERMINA METODOS GOOGLE
     **/

    Marker myMarker;
    /**
     * Order matters here: the preference editor, the inflated views, the map and mHandler must all
     * exist before the routing below, because limpiarLayouts, sinServicio and the status handlers
     * touch all of them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        preferenceService = getActivity().getSharedPreferences("Servicio", Context.MODE_PRIVATE);
        editorService = preferenceService.edit();
        view = inflater.inflate(R.layout.fragment_maplocalizacion, container, false);
        relativeLayoutPedido = (RelativeLayout) view.findViewById(R.id.relativeLayoutPedido);
        relativeLayoutSinServicio = (RelativeLayout) view.findViewById(R.id.relativeLayout);
        relativeLayoutIncio = (RelativeLayout) view.findViewById(R.id.relativeLayoutIncio);
        relativeLayoutDatosTaxi = (RelativeLayout) view.findViewById(R.id.relativeLayoutDatosTaxi);
        relativeLayoutCamino = (RelativeLayout) view.findViewById(R.id.relativeLayoutCamino);
        mapView = (MapView) view.findViewById(R.id.mapview);
        textDireccion = (TextView) view.findViewById(R.id.txtOne);
        textEstado = (TextView) view.findViewById(R.id.txtTwo);
        txtTiempoCamino = (TextView) view.findViewById(R.id.txtTiempoCamino);
        txtDistanciaCamino = (TextView) view.findViewById(R.id.txtDistanciaCamino);
        btnrigth = (CircleButton) view.findViewById(R.id.btnrigth);
        btnleft = (CircleButton) view.findViewById(R.id.btnleft);
        btncenter = (CircleButton) view.findViewById(R.id.btnCenter);
        imagenRadar = (ImageView) view.findViewById(R.id.imagenRadar);
        // A MapView needs the fragment lifecycle forwarded to it; this is onCreate, and onResume,
        // onDestroy and onLowMemory forward the rest below.
        mapView.onCreate(savedInstanceState);
        map = mapView.getMap();
        // The built-in my-location layer and its button are off because the fragment draws its own
        // user marker.
        map.setMyLocationEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        /*Coordenadas de inicial*/
        latitude = 22.7622787;
        longitude = -100.9974217;
        // The camera starts at zoom 8 on the fixed coordinates. The first location reading moves
        // it to zoom 16.
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 8);
        map.animateCamera(cameraUpdate);
        MapsInitializer.initialize(getActivity());
        prefsRegistro = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        editorRegistro = prefsRegistro.edit();
        // The ocultar flag in "Registro" goes back to false each time this view is created.
        editorRegistro.putBoolean("ocultar", false);
        editorRegistro.apply();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Starts the asynchronous connection; the routing below runs without waiting for it, so
        // location may still be null there.
        getLocation();

        /**
         Clase de las notificaciones
         **/
        notificacion = new Notificacion(getActivity());

        // A missing id reads as "0" and a missing status as -1, the same values
        // limpiarServicioPref writes.
        ID_SERVICIO = preferenceService.getString("id_servicio", "0");
        ESTATUS_SERVICIO = preferenceService.getInt("status_servicio", -1);
        mHandler = new Handler();
        /**
         * Servicio
         */

        Log.e("ID_SERVICIO", ID_SERVICIO);
        Log.e("ESTATUS_SERVICIO", ESTATUS_SERVICIO+"");

        // Everything is hidden first; each branch below then shows only its own panel.
        limpiarLayouts();
        // Staged on editorService and written by its next apply or commit, so servicioCamino
        // builds the taxi panel again for this newly inflated view.
        editorService.putBoolean("datosTaxiVisible", false);

        // An id of "0" or empty counts as no service. The stored pair is normalised to "0" and -1
        // before the start screen is shown.
        if (ID_SERVICIO.equals("0") || ID_SERVICIO.equals("")) {
            editorService.putString("id_servicio", "0");
            editorService.putInt("status_servicio", -1);
            editorService.apply();
            sinServicio();
        } else {
            // Mirrors the status switch in checarServicio, but with the stored int. Any other
            // value with a real id, such as -1, matches no branch and leaves every panel hidden.
            if (ESTATUS_SERVICIO == 0) {
                /**
                 ESTATUS DEL SERVICIO EN 0
                **/
                servicioPedido();
            } else if (ESTATUS_SERVICIO == 1) {
                /**
                 ESTATUS DEL SERVICIO EN 1
                **/
                notificacion.concluido();
                // calificarServicio clears id_servicio, so onResume will not start polling
                // afterwards. The same holds for the branches that call limpiarServicioPref.
                stopRepeatingTask();
                calificarServicio();
            } else if (ESTATUS_SERVICIO == 2) {
                /**
                 ESTATUS DEL SERVICIO EN 2
                **/
                notificacion.cancelado();
                // sinServicio runs before the preferences are cleared, and the layouts are reset
                // and the start panel shown again afterwards. The end result is the start screen
                // with the user marker redrawn by updatePosition.
                sinServicio();
                stopRepeatingTask();
                limpiarServicioPref();
                limpiarLayouts();
                visibleLayoutsInicio();
                updatePosition();
            } else if (ESTATUS_SERVICIO == 3) {
                /**
                 ESTATUS DEL SERVICIO EN 3
                **/
                notificacion.enCamino();
                // Writing status 3 again with apply also flushes the datosTaxiVisible flag staged
                // above.
                editorService.putInt("status_servicio", 3);
                editorService.apply();
                servicioCamino();
            } else if (ESTATUS_SERVICIO == 4) {
                /**
                 ESTATUS DEL SERVICIO EN 4
                **/
                relativeLayoutDatosTaxi.setVisibility(View.VISIBLE);
                relativeLayoutCamino.setVisibility(View.VISIBLE);
                notificacion.avisado();
                editorService.putInt("status_servicio", 4);
                editorService.apply();
                servicioAvisado();
            } else if (ESTATUS_SERVICIO == 5 || ESTATUS_SERVICIO == 6) {
                /**
                 ESTATUS DEL SERVICIO EN 5 O 6
                **/
                notificacion.cancelado();
                stopRepeatingTask();
                sinServicio();
                limpiarServicioPref();
                limpiarLayouts();
                visibleLayoutsInicio();
                updatePosition();
            }else if (ESTATUS_SERVICIO == 7) {
                /**
                 ESTATUS DEL SERVICIO EN 7
                **/
                notificacion.cancelado();
                stopRepeatingTask();
                limpiarServicioPref();
                limpiarLayouts();
                visibleLayoutsInicio();
                updatePosition();
                // Unlike statuses 2, 5 and 6, sinServicio runs only when the notice is dismissed,
                // so the start buttons get their listeners at that point.
                Dialogos.dialogAviso(getActivity(),"Aviso", "Lo sentimos, no hay taxistas libres en su zona, vuelva a intentarlo" , Effectstype.Newspager, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sinServicio();
                        Dialogos.hide();
                    }
                });
            }
        }
        // Runs only when a Facebook id is stored and BOTON is "1". BOTON is set back to "0" at
        // once, so this happens once each time the flag is raised.
        if (!prefsRegistro.getString("IDFACE", "").equals("") && prefsRegistro.getString("BOTON", "").equals("1")) {
            SharedPreferences.Editor editor = prefsRegistro.edit();
            editor.putString("BOTON", "0");
            editor.apply();
            View v = inflater.inflate(R.layout.fragment_login, null);
            loginButton = (LoginButton) v.findViewById(R.id.login_button);
            loginButton.setVisibility(View.VISIBLE);
        }

        // Reopens the user marker's info window after each zoom change. currentZoom is only
        // updated while a marker exists, so zoom changes made with no marker are not recorded.
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            private float currentZoom = -1;

            @Override
            public void onCameraChange(CameraPosition pos) {
                if (pos.zoom != currentZoom) {
                    if(myMarker != null) {
                        currentZoom = pos.zoom;
                        myMarker.showInfoWindow();
                    }
                }
            }
        });

        return view;
    }

    /**
     * With GPS off, this shows the settings dialog. With GPS on and a known location, it places a
     * draggable picker marker and, when online, zooms to 16 and requests the address and price.
     * With GPS on but no location yet, it leaves the map empty.
     */
    @SuppressLint("SetTextI18n")
    public void updatePosition() {
        // Removes every marker, including taxi markers, before the user marker is placed again.
        // locationManager is assigned in onCreateView, before any call here.
        map.clear();
        GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!GPSEnabled) {
            showSettingsAlert();
        } else {
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                UBICACION = new LatLng(latitude, longitude);
                myMarker = map.addMarker(new MarkerOptions().position(UBICACION).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_picker)));
                myMarker.setDraggable(true);
                // Offline, the marker is still placed but the camera does not move and no address
                // or price request is made.
                if (isOnline()) {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 16);
                    map.animateCamera(cameraUpdate);
                    getLocationInfo(latitude, longitude);
                } else {
                    textDireccion.setText("Sin conexión a Internet");
                    textEstado.setText("");
                }
            }
        }
    }

    /**
     * Rebuilds the position, registers location updates again and restarts polling, in that order.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The GPS check comes first so that resuming with GPS off does not open the settings
        // dialog.
        if (GPSEnabled) updatePosition();
        // Location updates that onPause removed are requested again.
        if (mGoogleApiClient.isConnected()) {
            mFusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
        // Polling only runs while a real service id is stored; with "0" the chain is not started.
        if (!preferenceService.getString("id_servicio", "0").equals("0")) {
            startRepeatingTask();
        }
    }

    /**
     * Stops polling, releases the MapView and removes location updates. mGoogleApiClient was
     * created in onCreateView, so it is expected to be non-null here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
        if (mapView != null) {
            mapView.onDestroy();
        }
        if (mGoogleApiClient.isConnected()) {
            mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * The pending poll is removed so no status query runs while the fragment is paused. Location
     * updates are removed too, because onResume registers them again.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
        if (mGoogleApiClient.isConnected()) {
            mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Location updates are removed again if the client is still connected when the fragment stops.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mFusedLocationProviderApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    /**
     * Forwards the system's low-memory signal to the MapView, as its lifecycle contract asks.
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    /**
     * Sends two independent requests on the shared Volley queue: a reverse geocode for the address
     * texts, and a price lookup for the same coordinates. Their replies can arrive in either
     * order, and neither depends on the other.
     */
    public void getLocationInfo(final double lat, final double lng) {
        // The base URL comes from the system property cnc.geocode, defaulting to the public Google
        // Maps host. The coordinates go in as "lat,lng".
        String url = System.getProperty("cnc.geocode", "https://maps.google.com") + "/maps/api/geocode/json?latlng=" + lat + "," + lng + "&sensor=false&key=YOUR_GOOGLE_MAPS_API_KEY";
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url,null, new Response.Listener<JSONObject>() {

            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONObject response) {
                Log.d("Map", response.toString());
                // An empty JSON object leaves the address texts and fields unchanged.
                if (response.length() > 0) {
                    try {
                        String[] data;
                        // Uses the first result's formatted_address split on commas. The parts
                        // keep their leading spaces. Example: "A 1, B, C, D" gives calle "A 1",
                        // colonia " B", municipio " C" and estado " D". The first line becomes " A
                        // 1 Col. B" and the second "  C |  D ". A fifth part is ignored. A missing
                        // results key or an empty array raises a JSONException, which is caught
                        // and leaves everything as it was.
                        data = response.getJSONArray("results").getJSONObject(0).getString("formatted_address").split(",");
                        if (data.length <= 5 && data.length >= 4) {
                            calle = data[0];
                            colonia = data[1];
                            municipio = data[2];
                            estado = data[3];
                            textDireccion.setText(" " + calle + " Col." + colonia);
                            textEstado.setText( " " + municipio + " | " + estado );
                        } else {
                            // Any other part count is joined into calle, emptied first. The
                            // result is shown on the second line, and calle is then emptied again.
                            // After this path, the request and reservation buttons pass an empty
                            // street.
                            calle = "";
                            for (String datas : data) {
                                calle += datas + " ";
                            }
                            textDireccion.setText("");
                            textEstado.setText(calle);
                            calle = "";
                        }
                        // The camera goes back to the requested coordinates at zoom 16 whichever
                        // address path was taken.
                        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16);
                        map.animateCamera(cameraUpdate);
                        // pDialog stays null until sinServicio has run once; the
                        // NullPointerException from that case is caught here.
                        try {
                            pDialog.cancel();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("Mapa_ERROR", "Error: " + error.getMessage());
            }
        });

        App.getInstance().addToRequestQueue(req);

        /**
         * Obtener precio
         *
         * */
        String urlPrecio = Direcciones.getPrecioLocalidad(String.valueOf(lat), String.valueOf(lng));

        // precio and id_precio keep their previous values, at first "3" and "1", unless the first
        // object in the reply has success "1". The center button reads whatever they hold when it
        // is pressed.
        JsonArrayRequest obtenerPrecio = new JsonArrayRequest(urlPrecio, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                if (response.length() > 0) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = response.getJSONObject(0);
                        if (jsonObject.getString("success").equals("1")) {
                            precio = jsonObject.getString("precio");
                            id_precio = jsonObject.getString("id_precio_municipio");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        App.getInstance().addToRequestQueue(obtenerPrecio);
    }

    /**
     * The positive button opens the system location settings. Coming back runs onResume, which
     * reads the GPS state again.
     */
    public void showSettingsAlert() {
        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(
                getActivity());
        alertDialog.setTitle("GPS Settings");
        alertDialog
                .setMessage("GPS Desactivado ?");
        alertDialog.setPositiveButton("Ajustes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivity(intent);
                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public MapLocalizacionFragment() {
    }

    /**
     * Draws the user only when no service is active; during a service the map belongs to the
     * service panels. getLastLocation can return null, in which case nothing is drawn and the
     * first onLocationChanged call places the marker.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onConnected(Bundle bundle) {
        // Location updates are first registered here, once the client is connected. onPause, onStop
        // and onDestroy remove them again, and onResume registers them again.
        mFusedLocationProviderApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        // Stored in the field so that sinServicio, updatePosition and the center button see the
        // same location.
        location = mFusedLocationProviderApi.getLastLocation(mGoogleApiClient);
        ID_SERVICIO = preferenceService.getString("id_servicio", "0");
        // Re-reads the id because the stored value may have changed since onCreateView.
        if (ID_SERVICIO.equals("0")) {
            GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("Mapa_ERROR", "On resume"+ GPSEnabled);
            if (GPSEnabled) {
                if (location != null) {
                    // A fix ends the search that sinServicio's dialog shows.
                    if (pDialog != null && pDialog.isShowing()) pDialog.cancel();
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    // Reports the position to the server before drawing; setUbicacionUsuario sends
                    // it only while the "Registro" flag allows it.
                    setUbicacionUsuario(String.valueOf(latitude), String.valueOf(longitude));
                    UBICACION = new LatLng(latitude, longitude);
                    myMarker = map.addMarker(new MarkerOptions().position(UBICACION).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_picker)));
                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(UBICACION, 16);
                    map.animateCamera(cameraUpdate);
                    if (isOnline()) {
                        getLocationInfo(latitude, longitude);
                    } else {
                        textDireccion.setText("Sin conexión a Internet");
                    }
                    // Cleared right after the geocode request is queued; that request is
                    // asynchronous, so its reply refills this line afterwards.
                    textEstado.setText("");
                }
            }
        }
    }

    /**
     * Reconnects at once for any suspension cause.
     */
    @Override
    public void onConnectionSuspended(int i) {
        mGoogleApiClient.connect();
    }

    /**
     * With no active service, each new location clears the map and places a draggable
     * passenger-icon marker. The camera, address and price are left unchanged. The field location
     * is updated, so the center button uses the newest position.
     */
    @Override
    public void onLocationChanged(Location location) {
        ID_SERVICIO = preferenceService.getString("id_servicio", "0");
        if (ID_SERVICIO.equals("0")) {
            GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (GPSEnabled) {
                if (location != null) {
                    if (pDialog != null && pDialog.isShowing()) pDialog.cancel();
                    map.clear();
                    this.location = location;
                    latitude = location.getLatitude();
                    longitude = location.getLongitude();
                    UBICACION = new LatLng(latitude, longitude);
                    myMarker = map.addMarker(new MarkerOptions().position(UBICACION).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pasajero)));
                    myMarker.setDraggable(true);
                }
            }
        }
    }

    /**
     * Reconnects straight away whatever the failure result.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mGoogleApiClient.connect();
    }

    /**
     * True only for an active and connected network. Any exception, such as having no activity
     * attached, gives false.
     */
    public boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends the user's position to the server and marks it as sent in "Registro". Null or empty
     * coordinates are rejected, and so is "0.0", which is what String.valueOf(0.0) produces.
     */
    public void setUbicacionUsuario(final String latitud, final String longitud) {
        try {
            final SharedPreferences prefs = getActivity().getSharedPreferences(
                    "Registro", Context.MODE_PRIVATE);
            String URL;

            if (latitud != null && longitud != null) {
                if (!latitud.equals("") && !longitud.equals("")) {
                    if (!latitud.equals("0.0") && !longitud.equals("0.0")) {
                        // Sends only while UBICACION is exactly "0". A missing value reads as
                        // empty and is skipped, and after a successful send the flag is "1", so
                        // later calls skip the request.
                        if (prefs.getString("UBICACION", "").equals("0")) {
                            URL = Direcciones.getUbicacionU(latitud, longitud, prefs.getString("TELEFONO", ""));
                            JsonArrayRequest EnviarUbicacion = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray jsonArray) {
                                    if (jsonArray.length() > 0) {
                                        try {
                                            // The reply is marked as sent only when its first
                                            // object's "succes" field is "1"; a failed request
                                            // leaves the flag at "0".
                                            if (jsonArray.getJSONObject(0).getString("succes").equals("1")) {
                                                SharedPreferences.Editor editor = prefs.edit();
                                               editor.putString("UBICACION", "1");
                                               editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError volleyError) {
                                }
                            });
                            App.getInstance().addToRequestQueue(EnviarUbicacion);
                        }
                    } else {
                        Log.e("No se pudo", " actualizar la ubicacion");
                    }
                } else {
                    Log.e("No se pudo", " actualizar la ubicacion");
                }
            } else {
                Log.e("No se pudo", " actualizar la ubicacion");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*FUNCION PARA LA DESCARGA DEL ESTADO DEL SERVICIO*/

    public void checarServicio() {
        // Shadows the field of the same name and defaults to empty rather than "0".
        String ID_SERVICIO = preferenceService.getString("id_servicio", "");
        // Prepared for every poll and only shown from the failure paths below. A usable reply
        // cancels it.
        toast = Toast.makeText(getActivity(), "No hay conexión de Internet", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM, 0, 0);

        // Retrofit queues the call and delivers the callback on the main thread, so the handlers
        // below can touch views directly.
        responseBodyCall = UrlsRetrofit.URLS_RETROFIT.checarServicio(ID_SERVICIO);
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {
                try {
                    // A failed HTTP status leaves body() null, and the resulting
                    // NullPointerException goes to the catch block, which shows the no-connection
                    // toast.
                    respuesta = response.body().string();
                    Log.e("res", respuesta);
                    final JSONObject responseObject = new JSONObject(respuesta);

                    // Only a reply whose SUCCESS is "1" is acted on; any other value is ignored
                    // and polling goes on.
                    if (responseObject.getString("SUCCESS").equals("1")) {
                        String estatus = responseObject.getString("ESTATUS");
                        toast.cancel();
                        // Statuses not listed, "0" among them, do nothing, so the request keeps
                        // polling until the 80-tick limit in mStatusChecker.
                        switch (estatus) {
                            // Service finished: polling stops and the rating dialog opens. That
                            // dialog also clears the stored service.
                            case "1":
                                notificacion.concluido();
                                stopRepeatingTask();
                                calificarServicio();
                                break;
                            // Cancelled: the start screen is shown, the stored service is cleared,
                            // and the user marker is drawn again.
                            case "2":
                                notificacion.cancelado();
                                sinServicio();
                                stopRepeatingTask();
                                limpiarServicioPref();
                                limpiarLayouts();
                                visibleLayoutsInicio();
                                updatePosition();
                                break;
                            // Taxi on its way. This branch runs on every poll while the status
                            // stays 3, so the notification call and the panel update repeat each
                            // time.
                            case "3":
                                notificacion.enCamino();
                                editorService.putInt("status_servicio", 3);
                                // commit writes synchronously, so servicioCamino, which reads the
                                // preferences next, sees status 3.
                                editorService.commit();
                                servicioCamino();
                                String latitud_taxi = responseObject.getString("LATITUD_TAXI");
                                String longitud_taxi = responseObject.getString("LONGITUD_TAXI");
                                String tiempo = responseObject.getString("TIME");
                                txtTiempoCamino.setText(tiempo);
                                // muestraTaxi clears the map, so the taxi and user markers drawn
                                // there replace all earlier markers on each poll.
                                muestraTaxi(latitud_taxi, longitud_taxi);
                                break;
                            case "4":
                                notificacion.avisado();
                                editorService.putInt("status_servicio", 4);
                                editorService.commit();
                                servicioAvisado();
                                String latitud_taxi2 = responseObject.getString("LATITUD_TAXI");
                                String longitud_taxi2 = responseObject.getString("LONGITUD_TAXI");
                                muestraTaxi(latitud_taxi2, longitud_taxi2);
                                // Same as status 3, plus the accept button from servicioAvisado;
                                // the two texts replace the time and distance with an arrival
                                // notice.
                                txtTiempoCamino.setText("Ha llegado!");
                                txtDistanciaCamino.setText("¡Tu Taxi");
                                break;
                            // Both values end the service in the same way as status "2".
                            case "5":
                            case "6":
                                notificacion.cancelado();
                                sinServicio();
                                stopRepeatingTask();
                                limpiarServicioPref();
                                limpiarLayouts();
                                visibleLayoutsInicio();
                                updatePosition();
                                break;
                            // No taxi available: the service is cleared first, and the start
                            // buttons are wired only when the notice is closed.
                            case "7":
                                notificacion.cancelado();
                                stopRepeatingTask();
                                limpiarServicioPref();
                                limpiarLayouts();
                                visibleLayoutsInicio();
                                updatePosition();
                                Dialogos.dialogAviso(getActivity(),"Aviso", "Lo sentimos, no hay taxistas libres en su zona, vuelva a intentarlo" , Effectstype.Newspager, false, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        sinServicio();
                                        Dialogos.hide();
                                    }
                                });
                                break;
                        }
                    }

                } catch (Exception ex) {
                    ex.getMessage();
                    Log.e("Entre al catch MapLoca", ex.getMessage());
                    // Only a NullPointerException, such as from a missing body, shows the toast.
                    // JSON errors and missing keys are only logged.
                    if (ex instanceof NullPointerException) {
                        toast.show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Shows the toast only for the listed Throwable types; any other failure passes
                // silently and the next poll tries again.
                if (t instanceof IOException || t instanceof TimeoutError || t instanceof NoConnectionError) {
                    toast.show();
                } else if (t instanceof AuthFailureError) {
                    toast.show();
                } else if (t instanceof ServerError) {
                    toast.show();
                } else if (t instanceof NetworkError) {
                    toast.show();
                } else if (t instanceof ParseError) {
                    toast.show();
                }

            }
        });
    }

    /**
     * Shows the start screen, prepares the search dialog, redraws the user marker and wires the
     * three start buttons. Any exception in these steps is caught as a whole and leaves the
     * remaining steps undone.
     */
    public void sinServicio() {
        limpiarLayouts();
        visibleLayoutsInicio();
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // The dialog is prepared each time, but only shown when GPS is on and there is no fix
            // yet. The first fix, in onConnected or onLocationChanged, closes it.
            pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
            // Colour, texts and non-cancelable mode are set on every call because a new dialog
            // replaces the previous one.
            pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
            pDialog.setTitleText("Buscando su ubicación");
            pDialog.setContentText("Estamos localizando su ubicación");
            pDialog.setCancelable(false);
            // Without a location, latitude and longitude keep their last values, at first the
            // fixed initial coordinates.
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
            }
            if (GPSEnabled && location == null) {
                try {
                    pDialog.show();
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }
            // Redraws the marker from the stored location, or opens the GPS settings dialog when
            // GPS is off.
            updatePosition();
            // Checks run in order: network, known location, exact (0.0, 0.0) coordinates, then
            // GPS. The request screen opens only when all of them pass.
            btncenter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        if (location != null) {
                            GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                            // Only the exact pair (0.0, 0.0) is rejected; any other coordinates go
                            // on to the GPS check.
                            if (location.getLatitude() == 0.0 && location.getLongitude() == 0.0) {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle("Error");
                                alertDialog.setMessage("Ha ocurrido un error al tratar de obtener su ubicación por favor intentelo nuevamente");
                                alertDialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                });
                                alertDialog.show();
                            } else if (GPSEnabled == false) {
                                showSettingsAlert();
                            } else {
                                /**Limpiar calle y colonia, para quitar los numeros*/
                                String  cadena = calle.replaceAll("[0-9]","");
                                String cadena1 = colonia.replaceAll("[0-9]","");
                                // Example of the digit removal: calle "Calle 5 de Mayo 12" becomes
                                // "Calle  de Mayo ". The request screen also receives the current
                                // coordinates and price values, and replaces the container on the
                                // back stack as "Pedir", so Back returns here.
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, PedirFragment.newInstanceState(cadena, cadena1, latitude, longitude, precio, id_precio)).addToBackStack("Pedir").commit();
                            }
                        } else {
                            Dialogos.dialogAviso(getActivity(), "Error", "Ha surgido un error por favor intentelo nuevamente", Effectstype.Newspager, false, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Dialogos.hide();
                                }
                            });
                        }
                    } else {
                        Toast.makeText(getActivity(), "Verifica tu conexión a Internet", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // Refreshes the marker, address and price from the last stored location once network
            // and GPS are confirmed.
            btnrigth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (GPSEnabled == false) {
                            showSettingsAlert();
                        } else {
                            updatePosition();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Verifica tu conexión a internet", Toast.LENGTH_LONG).show();
                    }
                }
            });
            // The reservation screen receives only the street with its digits removed, and it does
            // not need a known location to open.
            btnleft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isOnline()) {
                        GPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                        if (GPSEnabled == false) {
                            showSettingsAlert();
                        } else {
                            /**Limpiar calle, para quitar los numeros*/
                            String  cadena = calle.replaceAll("[0-9]","");
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, ReservaFragment.newInstanceState(cadena)).addToBackStack("Reserva").commit();
                        }
                    } else {
                        Toast.makeText(getActivity(), "Verifica tu conexión a internet", Toast.LENGTH_LONG).show();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shows the waiting panel with the radar animation, draws nearby taxis around the stored user
     * position, locks the map, and wires the cancel button. No nearby taxi, an error in the reply,
     * or a failed request all send status "7".
     */
    public void servicioPedido() {
        notificacion.pedido();
        limpiarLayouts();
        relativeLayoutPedido.setVisibility(View.VISIBLE);
        CircleButton btnleftPedido = (CircleButton) view.findViewById(R.id.btnleftPedido);
        final String CATEGORIA = preferenceService.getString("categoria", "");
        final String ID_CARRO = preferenceService.getString("id_carro", "");
        // Expects latitudusuario and longitudusuario to hold numbers; parseDouble throws on the
        // empty default.
        final double lat = Double.parseDouble(preferenceService.getString("latitudusuario", ""));
        final double lon = Double.parseDouble(preferenceService.getString("longitudusuario", ""));
        final ArrayList<LatLng> markerPoints = new ArrayList<LatLng>();
        // The screen size is needed by newLatLngBounds when the map may not be laid out yet.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        final int width = display.getWidth();
        final int height = display.getHeight();
        // The radar animation is drawn on imagenRadar, which limpiarLayouts hides again.
        WaveDrawable waveDrawable = new WaveDrawable(getActivity().getResources().getColor(R.color.myAccentColor), 500);
            imagenRadar.setVisibility(View.VISIBLE);
            imagenRadar.setBackgroundDrawable(waveDrawable);

        waveDrawable.setWaveInterpolator(new LinearInterpolator());
        waveDrawable.startAnimation();
        // Old markers go first so that only the taxis from this reply and the passenger are shown.
        map.clear();
        // The cancel button uses the service id held in the field, read from the preferences in
        // onCreateView or in a later location callback.
        btnleftPedido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelaEncuesta(ID_SERVICIO, CATEGORIA, ID_CARRO);
            }
        });

        String url = Direcciones.taxiCercano(lat, lon);
        Log.e("URL MapEspera", url);
        JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>()
        {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("Android", response.toString());
                int length = response.length();
                try {
                    if (length > 0) {
                        JSONObject obj = response.getJSONObject(0);
                        // success "1" draws one taxi-icon marker per entry in servicios, plus the
                        // passenger marker. markerPoints only collects the taxis.
                        if (obj.getString("success").equals("1")) {
                            JSONArray objJSONArray = obj.getJSONArray("servicios");
                            Double[] latitud2 = new Double[objJSONArray.length()];
                            Double[] longitud2 = new Double[objJSONArray.length()];
                            for (int i = 0; i < objJSONArray.length(); i++) {
                                latitud2[i] = Double.valueOf(objJSONArray.getJSONObject(i).getString("latitud"));
                                longitud2[i] = Double.valueOf(objJSONArray.getJSONObject(i).getString("longitud"));
                                LatLng point = new LatLng(latitud2[i], longitud2[i]);
                                markerPoints.add(point);
                                MarkerOptions options = new MarkerOptions();
                                options.position(point);
                                options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi));
                                map.addMarker(options);
                            }
                            myMarker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pasajero)));
                        } else if (obj.getString("success").equals("0")) {
                            actualizarEstado("7");
                        }
                        try {
                            if (markerPoints.size() > 0) {
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (LatLng latlng : markerPoints) {
                                    builder.include(latlng);
                                }
                                // Frames every taxi with 150 px of padding inside the full screen
                                // size. With no taxis, the camera simply moves to the user.
                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, 150);
                                map.moveCamera(cameraUpdate);
                            } else {
                                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
                            }
                            LatLng UBICACION = new LatLng(lat, lon);
                            // This animation starts after the move, so the final view is centred
                            // on the user at zoom 13 whatever framing came before.
                            CameraUpdate cameraUpdate2 = CameraUpdateFactory.newLatLngZoom(UBICACION, 13);
                            map.animateCamera(cameraUpdate2);
                            map.setMyLocationEnabled(false);
                            map.getUiSettings().setMyLocationButtonEnabled(false);
                            map.getUiSettings().setMapToolbarEnabled(false);
                            // All gestures are off, so the map cannot be moved while the request
                            // waits for a taxi.
                            map.getUiSettings().setAllGesturesEnabled(false);
                            map.getUiSettings().setScrollGesturesEnabled(false);
                            map.getUiSettings().setRotateGesturesEnabled(false);
                            map.getUiSettings().setCompassEnabled(false);
                            map.getUiSettings().setIndoorLevelPickerEnabled(false);
                            map.getUiSettings().setZoomControlsEnabled(false);
                            map.getUiSettings().setZoomGesturesEnabled(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                            actualizarEstado("7");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    actualizarEstado("7");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            // A network error also sends status "7", so that request fails the same way if the
            // device is offline. The notice only shows while the fragment is still attached.
            actualizarEstado("7");
                if (getActivity() == null) return;
                Dialogos.dialogAviso(getActivity(), "Aviso","Verifica tu conexión a internet" , Effectstype.Newspager, false, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Dialogos.hide();
                    }
                });
            }
        });
        App.getInstance().addToRequestQueue(req);
    }

    /**
     * Unlocks the map for pan, rotate and zoom, then shows the taxi panel in two steps. First the
     * taxi's details are fetched and cached. Then, on the next call, the panel is built from the
     * cache.
     */
    public void servicioCamino() {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);

        /**
         Obtencion de datos del taxi
         */
        boolean datosTaxi = preferenceService.getBoolean("datosTaxi", false);
        boolean datosTaxiVisible = preferenceService.getBoolean("datosTaxiVisible", false);
        final SharedPreferences.Editor editor = preferenceService.edit();
        // datosTaxiVisible keeps repeated status 3 or 4 polls from rebuilding the panel;
        // onCreateView sets it to false, so a new view gets its panel again.
        if (datosTaxi) {
            if (!datosTaxiVisible) {
                limpiarLayouts();
                final String CATEGORIA = preferenceService.getString("categoria", "");
                final String ID_CARRO = preferenceService.getString("id_carro", "");
                relativeLayoutDatosTaxi.setVisibility(View.VISIBLE);
                relativeLayoutCamino.setVisibility(View.VISIBLE);
                Log.e("ShowData", "ShowData!");
                ImageView imgFotoTaxi = (ImageView) view.findViewById(R.id.avatar_taxi);
                TextView txtNombreTaxi = (TextView) view.findViewById(R.id.nombre_taxi);
                TextView txtPlacasTaxi = (TextView) view.findViewById(R.id.placas_taxi);
                TextView txtAutoTaxi = (TextView) view.findViewById(R.id.auto_taxi);
                TextView txtCelularTaxi = (TextView) view.findViewById(R.id.celular_taxi);
                BootstrapButton btnLlamarTaxi = (BootstrapButton) view.findViewById(R.id.btn_llamar_taxi);
                CircleButton btnCancelarCamino = (CircleButton) view.findViewById(R.id.btnCancelarCamino);
                // The avatar is decoded from the Base64 text cached in imagenTaxi by the fetch
                // below.
                InputStream streamAvatar = new ByteArrayInputStream(Base64.decode(preferenceService.getString("imagenTaxi", "f").getBytes(), Base64.DEFAULT));
                imgFotoTaxi.setImageBitmap(BitmapFactory.decodeStream(streamAvatar));
                txtNombreTaxi.setText(preferenceService.getString("nombreTaxi", ""));
                txtPlacasTaxi.setText(preferenceService.getString("placasTaxi", ""));
                txtAutoTaxi.setText(preferenceService.getString("carroTaxi", ""));
                txtCelularTaxi.setText(preferenceService.getString("telefonoTaxi", ""));
                btnLlamarTaxi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        // ACTION_DIAL only opens the dialer with the encoded number filled in; the
                        // user still places the call.
                        callIntent.setData(Uri.parse("tel:" + Uri.encode(preferenceService.getString("telefonoTaxi", ""))));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    }
                });
                btnCancelarCamino.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelaEncuesta(ID_SERVICIO, CATEGORIA, ID_CARRO);
                    }
                });
                // Marks the panel as built, so later calls go neither down this branch nor down
                // the fetch branch.
                editor.putBoolean("datosTaxiVisible", true);
                editor.apply();
            }
        } else {
            // First call of a service: the details are fetched but not shown. datosTaxi becomes
            // true, and the next servicioCamino call, from the next status 3 or 4 poll, builds the
            // panel.
            String url = Direcciones.servicioMove(preferenceService.getString("id_servicio", ""));
            Log.e("URL", url);
            JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Datos_taxi", response.toString());
                    if (response.length() > 0) {
                        try {
                            String timagen = response.getString("imagen");
                            // Drops everything up to the first comma, as in "prefix,payload"
                            // giving "payload". Without a comma, indexOf returns -1, so the whole
                            // string is kept.
                            String imageDataBytes = timagen.substring(timagen.indexOf(",") + 1);
                            editor.putString("nombreTaxi", response.getString("nombre"));
                            editor.putString("placasTaxi", response.getString("placas"));
                            editor.putString("carroTaxi", response.getString("carro"));
                            editor.putString("telefonoTaxi", response.getString("telefono"));
                            editor.putString("imagenTaxi", imageDataBytes);
                            editor.putBoolean("datosTaxi", true);
                            editor.apply();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("Mapa", "Error: " + error.getMessage());
                }
            });
            App.getInstance().addToRequestQueue(req);
        }
    }

    /**
     * Builds or keeps the taxi panel, then shows the accept button. Pressing it sends status "1",
     * and the next poll that sees "1" opens the rating dialog.
     */
    public void servicioAvisado() {
        servicioCamino();
        CircleButton btnAceptarCamino = (CircleButton) view.findViewById(R.id.btnAceptarCamino);
        btnAceptarCamino.setVisibility(View.VISIBLE);
        btnAceptarCamino.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actualizarEstado("1");
            }
        });
    }

    /**
     * Fills a rating dialog with the cached taxi details, then clears the stored service and
     * returns to the start screen before the dialog shows. Pressing Enviar sends the rating and
     * the comment.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void calificarServicio() {
        AlertDialog.Builder alertDialog1 = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_signin, null);
        final TextView nombreTaxi = (TextView) v.findViewById(R.id.nombre);
        final TextView autoTaxi = (TextView) v.findViewById(R.id.auto);
        final TextView placasTaxi = (TextView) v.findViewById(R.id.placas);
        final TextView celularTaxi = (TextView) v.findViewById(R.id.celular);
        final ImageView imgTaxi = (ImageView) v.findViewById(R.id.Davatar);
        final RatingBar cali = (RatingBar) v.findViewById(R.id.ratingBar2);
        final EditText coment = (EditText) v.findViewById(R.id.editText);
        // The id is captured now because limpiarServicioPref clears it further down, before the
        // user can press Enviar.
        final String id_servicio = preferenceService.getString("id_servicio", "0");
        InputStream streamAvatar = new ByteArrayInputStream(Base64.decode(preferenceService.getString("imagenTaxi", "").getBytes(), Base64.DEFAULT));
        imgTaxi.setImageBitmap(BitmapFactory.decodeStream(streamAvatar));
        nombreTaxi.setText(preferenceService.getString("nombreTaxi", ""));
        placasTaxi.setText(preferenceService.getString("placasTaxi", ""));
        autoTaxi.setText(preferenceService.getString("carroTaxi", ""));
        celularTaxi.setText(preferenceService.getString("telefonoTaxi", ""));
        // The rating reply is not read; the start screen is wired again straight after the request
        // is queued.
        alertDialog1.setView(v).setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String url = Direcciones.califica(id_servicio, Float.toString(cali.getRating()), coment.getText().toString());
                Log.e("URL", url);
                JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                App.getInstance().addToRequestQueue(req);
                sinServicio();
            }
        });
        // The taxi texts and image were already copied into the dialog above, so clearing the
        // cached taxi fields here does not empty it.
        limpiarServicioPref();
        limpiarLayouts();
        sinServicio();
        updatePosition();
        alertDialog1.setCancelable(false);
        alertDialog1.show();
    }

    /**
     * Asks for a cancellation reason, sends it to the server and then sends status "2". Cancelar
     * only closes the dialog.
     */
    public void cancelaEncuesta(final String SERVICIO, final String CATEGORIA, final String ID_CARRO) {
        alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_encuesta, null);
        final RadioButton r1 = (RadioButton) v.findViewById(R.id.response1);
        final RadioButton r2 = (RadioButton) v.findViewById(R.id.response2);
        final RadioButton r3 = (RadioButton) v.findViewById(R.id.response3);
        final RadioButton r4 = (RadioButton) v.findViewById(R.id.response4);
        final EditText response5 = (EditText) v.findViewById(R.id.response5);
        // The free-text field shows only while the fourth option is checked, and its text becomes
        // the reason.
        r4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    response5.setVisibility(View.VISIBLE);
                } else {
                    response5.setVisibility(View.INVISIBLE);
                }
            }
        });
        alertDialog.setView(v).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                // With no option checked, tipo and razon are both sent empty.
                String tipo = "", razon = "";
                if (r1.isChecked()) {
                    tipo = "1";
                    razon = "Tarda demasiado";
                } else if (r2.isChecked()) {
                    tipo = "2";
                    razon = "Ya tome un taxi";
                } else if (r3.isChecked()) {
                    tipo = "3";
                    razon = "Ordene el servicio por error";
                } else if (r4.isChecked()) {
                    tipo = "4";
                    razon = response5.getText().toString();
                }
                String url = Direcciones.Cancela(SERVICIO, tipo, razon);
                Log.e("URL", url);
                JsonArrayRequest req = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("Android", response.toString());
                        dialog.cancel();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dialog.cancel();
                    }
                });
                App.getInstance().addToRequestQueue(req);
                // Sent right after the reason request is queued, without waiting for it; the
                // survey dialog closes when that reason request replies or fails.
                actualizarEstado("2");
            }
        });
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.setCancelable(false);
        alertDialog.show();
    }


    /**
     * Hides every panel, clears all markers and restores the default map controls. It also resets
     * the status-0 poll counter, so the two-minute wait starts again after each reset.
     */
    public void limpiarLayouts() {
        contado = 0;
        relativeLayoutPedido.setVisibility(View.GONE);
        relativeLayoutSinServicio.setVisibility(View.GONE);
        btnrigth.setVisibility(View.GONE);
        btncenter.setVisibility(View.GONE);
        relativeLayoutIncio.setVisibility(View.GONE);
        imagenRadar.setVisibility(View.GONE);
        relativeLayoutDatosTaxi.setVisibility(View.GONE);
        relativeLayoutCamino.setVisibility(View.GONE);
        map.clear();
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(false);
        // All gestures are turned off first and then scroll, rotate and zoom are turned back on,
        // so tilt stays off.
        map.getUiSettings().setAllGesturesEnabled(false);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setRotateGesturesEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setIndoorLevelPickerEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
    }

    /**
     * Shows the start panel and its three buttons; sinServicio wires the buttons.
     */
    public void visibleLayoutsInicio() {
        relativeLayoutIncio.setVisibility(View.VISIBLE);
        btnrigth.setVisibility(View.VISIBLE);
        btnleft.setVisibility(View.VISIBLE);
        btncenter.setVisibility(View.VISIBLE);
        relativeLayoutSinServicio.setVisibility(View.VISIBLE);
    }

    /**
     * Used with "7" when no taxi is found, "1" when the user accepts the arrived taxi, and "2" on
     * cancellation. Each call sends the stored id with the stored user coordinates.
     */
    private void actualizarEstado(final String valor) {
        // Only a cancellation, value "2", shows a blocking progress dialog. It closes when the
        // reply has success "1", or with a notice when the reply has no body or the request fails.
        if (valor.equals("2")) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Cancelando servicio aguarde unos instantes...");
            progressDialog.setProgress(5);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        // A missing id goes out as "0" and missing coordinates as empty strings.
        responseBodyCall = UrlsRetrofit.URLS_RETROFIT.actualizarServicio(preferenceService.getString("id_servicio", "0"), valor, preferenceService.getString("latitudusuario", ""), preferenceService.getString("longitudusuario", ""));
        responseBodyCall.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, retrofit2.Response<ResponseBody> response) {

                try {
                    respuesta = response.body().string();
                    JSONObject responseObject = new JSONObject(respuesta);
                    String success = responseObject.getString("success");
                    if (success.equals("1")) {
                        if (valor.equals("2")) {
                            if (progressDialog.isShowing() || progressDialog != null) {
                                progressDialog.cancel();
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.getMessage();
                    // A NullPointerException here, such as from a missing response body, is
                    // reported as a lack of connection for a cancellation, value "2", the only one
                    // with a progress dialog to close.
                    if (ex instanceof NullPointerException && valor.equals("2")) {
                        progressDialog.cancel();
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setMessage("No se puede cancelar el servicio, debido a que no tiene conexión a Internet");
                        alert.setNeutralButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.cancel();
                            }
                        });
                        alert.show();
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A failed cancellation is reported the same way.
                if (valor.equals("2")) {
                    progressDialog.cancel();
                    new AlertDialog.Builder(getActivity()).setMessage("No se puede cancelar el servicio, debido a que no tiene conexión a Internet").setNeutralButton("Aceptar", null).show();
                }
            }
        });

    }

    /**
     * Carries the radar animation while a request waits; limpiarLayouts hides it.
     */
    ImageView imagenRadar;

    /**
     * Expects the stored user coordinates and the taxi coordinates from the reply to be numeric
     * strings. It clears the map, draws the passenger and the taxi, and animates the camera to fit
     * both with 100 px of padding.
     */
    public void muestraTaxi(String LATITUD_TAXI, String LONGITUD_TAXI) {
        double LatUsuario = Double.valueOf(preferenceService.getString("latitudusuario", ""));
        double LonUsuario = Double.valueOf(preferenceService.getString("longitudusuario", ""));
        double LatTaxi = Double.valueOf(LATITUD_TAXI);
        double LonTaxi = Double.valueOf(LONGITUD_TAXI);
        LatLng Taxi = new LatLng(LatTaxi, LonTaxi);
        LatLng Usuario = new LatLng(LatUsuario, LonUsuario);
        MarkerOptions usuarioMarker = new MarkerOptions();
        MarkerOptions taxiMarker = new MarkerOptions();
        taxiMarker.position(Taxi);
        usuarioMarker.position(Usuario);
        usuarioMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pasajero));
        taxiMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_taxi));
        map.clear();
        map.addMarker(usuarioMarker);
        map.addMarker(taxiMarker);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(Taxi);
        builder.include(Usuario);
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
    }

    /**
     * Clears every key in "Servicio", cached taxi details and panel flags included, and then
     * writes the no-service pair "0" and -1 that the rest of the fragment checks.
     */
    private void limpiarServicioPref(){
        SharedPreferences.Editor editor = preferenceService.edit();
        editor.clear();
        editor.putString("id_servicio", "0");
        editor.putInt("status_servicio", -1);
        editor.apply();
    }
}
