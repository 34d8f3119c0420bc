/*
 * Shows a cancellation survey for a taxi service and sends the chosen reason to the server.
 * onCreateView inflates four radio answers, wires the floating send button and holds back the Back
 * key. Pressing send reads the service id saved under "servicio" in the "Encuesta" preferences and
 * maps the checked answer to a code and a text. It then queues a Volley request built by
 * Direcciones.Cancela and swaps the container back to the map fragment without waiting for the
 * reply.
 */
package com.syrelio.user.cnc.fragmentactions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.syrelio.user.cnc.R;
import com.syrelio.user.cnc.app.App;
import com.syrelio.user.cnc.fragmentsmenu.MapLocalizacionFragment;
import com.syrelio.user.cnc.urls.Direcciones;

import org.json.JSONArray;

public class EncuestaFragment extends Fragment {

    View view;
    RadioButton r1,r2,r3,r4;
    /**
     * No arguments are set, because the service id is read from preferences only when send is
     * pressed.
     */
    public static Fragment newInstanceState() {
        EncuestaFragment fragment = new EncuestaFragment();
        return fragment;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_encuesta, container, false);

        r1 = (RadioButton)view.findViewById(R.id.response1);
        r2 = (RadioButton)view.findViewById(R.id.response2);
        r3= (RadioButton)view.findViewById(R.id.response3);
        r4 = (RadioButton)view.findViewById(R.id.response4);

        setupFab();



        // The view has to be focusable and focused to receive key events, or the listener below
        // never sees Back.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // Swallow the back key so the survey can't be skipped
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {

                    // Only the Back key's down event is consumed; its up event and all other keys
                    // return false and pass on.
                    if ( event.getAction() == KeyEvent.ACTION_DOWN)
                    {
                        return true;
                    }
                }
                return false;
            }
        } );



        return view;
    }

    private void setupFab() {
        final FloatingActionsMenu menu = (FloatingActionsMenu)view.findViewById(R.id.multiple_actions_down);

        FloatingActionButton unoButton = (FloatingActionButton)view.findViewById(R.id.uno);
        unoButton.setIcon(R.drawable.ic_content_send);
        unoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Falls back to "0" when no service id was saved.
                String serv=getActivity().getSharedPreferences("Encuesta", Context.MODE_PRIVATE).getString("servicio", "0");

                // If no answer is checked, both values stay empty strings and are still sent.
                String tip="";
                String raz="";

                // The checks run in order, and the first checked button decides. For example, with
                // r3 checked the request carries tipo "3" and "Ordene el servicio por error".
                if (r1.isChecked()){
                    tip="1";
                    raz="Tarda demasiado";
                }else if (r2.isChecked()){
                    tip="2";
                    raz="Ya tome un taxi";
                }else if (r3.isChecked()){
                    tip="3";
                    raz="Ordene el servicio por error";
                }else if (r4.isChecked()){
                    tip="4";
                    raz="Otro";
                }

                // The request is only queued here, so the fragment switch that follows happens
                // before any reply arrives.
                cancelar(serv,tip,raz);
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.container, new MapLocalizacionFragment()).commit();
                // Collapses the floating menu after sending.
                menu.collapse();
            }
        });
    }


    private void cancelar(String id,String tipo,String razon){

        // The id, code and reason all travel in the URL, since this three-argument
        // JsonArrayRequest sends a GET with no body.
        String url = Direcciones.Cancela(id,tipo,razon);
        Log.e("URL",url);
        final JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        // The reply is used only for this log line.
                        Log.d("Android", response.toString());

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // Hands the request to the shared queue reached through App.getInstance().
        App.getInstance().addToRequestQueue(jsonArrayRequest);
    }

}
