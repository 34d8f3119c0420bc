/*
 * Shows entries fetched from the favoritos address in a list, or an empty-state layout when there
 * are none. onCreateView builds the list, reads the phone number saved under "TELEFONO" in the
 * "Registro" preferences and calls listHistorial. listHistorial opens a blocking progress dialog
 * and queues a Volley JSON array request on the App-wide queue. The response callback turns each
 * entry into an ItemData, hands the list to an RVAdapter and switches between the list and the
 * empty view, while the error callback closes the dialog and shows a connection notice. The back
 * key is consumed while the root view has focus.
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
 * Keeps the view references and request results between onCreateView and the asynchronous Volley
 * callbacks, which write to recyclerView, emptyView, pDialog and items.
 */
public class FavoritosFragment extends Fragment{
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager lManager;
    private RecyclerView.Adapter adapter;
    View view;
    SweetAlertDialog pDialog;
    /**
     * Parsed entries are appended here, and RVAdapter receives this same list object.
     */
    List<ItemData> items = new ArrayList<>();
    private RelativeLayout emptyView;
    public static final String ARG_TELEFONO = "TELEFONO";
    /**
     * Creates the fragment with the phone number stored under the ARG_TELEFONO argument key.
     */
    public static Fragment newInstanceState(String telefono) {
        Bundle args = new Bundle();
        args.putString(ARG_TELEFONO,telefono);
        FavoritosFragment f = new FavoritosFragment();
        f.setArguments(args);
        return f;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view =inflater.inflate(R.layout.fragment_favoritos, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        // Tells RecyclerView that adapter changes don't alter its own size, so it can skip a full
        // re-layout on them.
        recyclerView.setHasFixedSize(true);
        lManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(lManager);
        emptyView = (RelativeLayout)view.findViewById(R.id.empty_view);
        SharedPreferences prefs = getActivity().getSharedPreferences("Registro", Context.MODE_PRIVATE);
        // A missing phone falls back to "S/N", and that value is still passed into the request
        // URL.
        String telefono = prefs.getString("TELEFONO", "S/N");
        listHistorial(telefono);
        // The key listener below only receives events while this view holds focus, so the view is
        // made focusable in touch mode and asked for focus first.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Consuming the ACTION_DOWN of the back key keeps the host activity from handling
                // it, and every other key returns false and passes on.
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
        // The dialog can't be dismissed by the user, so it stays up until a callback cancels it,
        // and every path through both callbacks calls cancel.
        pDialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(getResources().getColor(R.color.myPrimaryColor));
        pDialog.setTitleText("Recuperando sus Favoritos");
        pDialog.setContentText("Espere estamos procesando su solicitud...");
        pDialog.setCancelable(false);
        pDialog.show();
        // Direcciones builds the URL from the phone number. The request is a GET whose body must
        // parse as a JSON array, or the error listener runs.
        String url = Direcciones.favoritos(telefono);
        Log.e("URL",url);
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("Android", response.toString());
                        // Only the first element of the array is read. An empty array shows the
                        // empty view.
                        if(response.length()>0) {
                            try {
                                JSONObject historial;
                                historial = response.getJSONObject(0);
                                // A response like [{"simon":"0"}] skips this block and falls
                                // through to the empty view. A missing "simon" key throws and
                                // reaches the catch with the same result.
                                if (historial.getString("simon").equals("1")) {
                                    JSONArray objhist;
                                    // Example: [{"simon":"1","historial":[e1,e2]}] yields two
                                    // ItemData, listed in the server's order.
                                    objhist = historial.getJSONArray("historial");
                                    // getString throws on a missing key, so one incomplete entry
                                    // ends the loop, the adapter below is never set and the catch
                                    // shows the empty view.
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
                                        // The ten values are passed by position, so their order
                                        // must match the ItemData constructor.
                                        ItemData item = new ItemData(calle, fecha, id, locationX, locationY, numero, placas, referencia, estatus, favorito);
                                        items.add(item);
                                    }
                                    adapter = new RVAdapter(items);
                                    recyclerView.setAdapter(adapter);
                                    pDialog.cancel();
                                    recyclerView.setVisibility(View.VISIBLE);
                                    emptyView.setVisibility(View.GONE);
                                    // Returning here skips the empty-view code shared by the other
                                    // outcomes below.
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Reached for an empty array, a "simon" other than "1", or any
                        // JSONException.
                        pDialog.cancel();
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress dialog is closed before the connection notice is shown, which only
                // happens while the fragment is still attached.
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
        // The request runs asynchronously, and Volley delivers both callbacks on the main thread,
        // so they can touch the views directly.
        App.getInstance().addToRequestQueue(req);
    }


}
