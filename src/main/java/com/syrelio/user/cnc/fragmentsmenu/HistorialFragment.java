/*
 * Fetches the user's history from the historial address and shows it in a list, falling back to an
 * empty-state layout. onCreateView sets up the RecyclerView, takes the phone number from the
 * "Registro" preferences (default "S/N") and starts listHistorial. listHistorial puts up a
 * non-cancelable progress dialog and queues a Volley JSON array request. On success each history
 * entry becomes an ItemData shown through RVAdapter. On a network error a connection notice
 * replaces the dialog. The back key is swallowed while the root view is focused.
 */
package com.syrelio.user.cnc.fragmentsmenu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.adapters.RVAdapter;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.models.ItemData;
import com.syrelio.user.cnc.urls.Direcciones;
import com.syrelio.user.cnc.utils.Dialogos;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between onCreateView and the Volley callbacks that run after it returns, which
 * fill items and toggle recyclerView, emptyView and pDialog.
 */
public class HistorialFragment extends Fragment {
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager lManager;
    private RecyclerView.Adapter adapter;
    View view;
    SweetAlertDialog pDialog;
    /**
     * Receives every parsed entry and is the list object handed to RVAdapter.
     */
    List<ItemData> items = new ArrayList<>();
    public static final String ARG_TELEFONO = "TELEFONO";
    private RelativeLayout emptyView;

    /**
     * Returns a new fragment whose arguments carry the phone number under ARG_TELEFONO.
     */
    public static Fragment newInstanceState(String telefono) {
        Bundle args = new Bundle();
        args.putString(ARG_TELEFONO,telefono);
        HistorialFragment f = new HistorialFragment();
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.fragment_historial, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // The RecyclerView's own size doesn't depend on its contents, which lets it avoid a full
        // layout pass when items change.
        recyclerView.setHasFixedSize(true);
        lManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lManager);
        emptyView = (RelativeLayout)view.findViewById(R.id.empty_view);
        SharedPreferences prefs = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        // With no saved phone the request is still sent, using "S/N" in the URL.
        String telefono = prefs.getString("TELEFONO", "S/N");
        listHistorial(telefono);
        // Key events reach an OnKeyListener only on the focused view, hence the focus setup before
        // registering it.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Returning true on the back key's ACTION_DOWN stops the activity from going back,
                // and other keys are left to the default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            return true; // this disables back button
                    }
                }
                return false;
            }
        } );
        return view;
    }
    private void listHistorial(String telefono) {
        // setCancelable(false) keeps the dialog on screen until a callback cancels it, and each
        // success, empty and error path does so.
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
        pDialog.setTitleText("Recuperando su Historial");
        pDialog.setContentText("Espere estamos procesando su solicitud...");
        pDialog.setCancelable(false);
        pDialog.show();
        // The URL is built by Direcciones from the phone number. JsonArrayRequest sends a GET and
        // expects a JSON array body.
        String url = Direcciones.historial(telefono);
        Log.e("URL",url);
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("Android", response.toString());
                        // Only element 0 of the response is used. An empty array shows the empty
                        // view.
                        if(response.length()>0) {
                            try {
                                JSONObject historial;
                                historial = response.getJSONObject(0);
                                // Any "simon" other than "1", for example [{"simon":"0"}], drops
                                // to the empty view below. A missing key throws into the catch,
                                // with the same outcome.
                                if (historial.getString("simon").equals("1")) {
                                    JSONArray objhist;
                                    // Example: [{"simon":"1","historial":[a,b,c]}] produces three
                                    // ItemData in array order.
                                    objhist = historial.getJSONArray("historial");
                                    // Each entry must have all ten keys. getString throws on the
                                    // first missing one, and the catch shows the empty view instead.
                                    for (int i = 0; i < objhist.length(); i++) {
                                        JSONObject definition = objhist.getJSONObject(i);
                                        Log.d("Android Historial", definition.toString());
                                        String calle = definition.getString("calle");
                                        String fecha = definition.getString("fecha");
                                        String id = definition.getString("id");
                                        String locationX = definition.getString("locationX");
                                        String locationY = definition.getString("locationY");
                                        String numero = definition.getString("numero");
                                        String placas = definition.getString("placas");
                                        String referencia = definition.getString("referencia");
                                        String estatus = definition.getString("estatus");
                                        String favorito= definition.getString("favorito");
                                        // Arguments are positional and must follow the ItemData
                                        // constructor's parameter order.
                                        ItemData item = new ItemData(calle, fecha, id, locationX, locationY, numero, placas, referencia, estatus, favorito);
                                        items.add(item);
                                    }
                                    adapter = new RVAdapter(items);
                                    recyclerView.setAdapter(adapter);
                                    pDialog.cancel();
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    // Skips the shared empty-view steps that follow the try block.
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Runs for an empty array, a "simon" value other than "1", or a
                        // JSONException.
                        pDialog.cancel();
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is cancelled first, then, while the fragment is still attached,
                // the connection notice is shown with its own close button.
                pDialog.cancel();
                if (getActivity() == null) return;
                Dialogos.dialogAviso(getActivity(), "Aviso","Verifica tu conexion a Internet", Effectstype.Newspager,false,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Dialogos.hide();
                            }
                        });

            }
        });
        // Volley runs the request off the main thread and posts both callbacks back to it, so the
        // views can be updated directly.
        App.getInstance().addToRequestQueue(req);
    }

    
}
