package com.syrelio.user.cnc.urls;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.syrelio.user.cnc.Retrofit.UrlsRetrofit;

import org.json.JSONArray;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * GET addresses of the server's endpoints, one php page each on UrlsRetrofit.URL_BASE; every
 * value is URL-encoded. post() sends such an address's values as a form instead.
 */
public class Direcciones {

    /**
     * POST request for an address built here: its values travel as a form in the body, so that
     * passwords and codes stay out of the address that servers and proxies log.
     */
    public static JsonArrayRequest post(final String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        final int i = url.indexOf('?');
        return new JsonArrayRequest(Request.Method.POST, url.substring(0, i), null, listener, errorListener) {
            @Override
            public byte[] getBody() {
                return url.substring(i + 1).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };
    }

    private static String url(String pagina, String... parametros) {
        StringBuilder url = new StringBuilder(UrlsRetrofit.URL_BASE).append(pagina).append(".php");
        for (int i = 0; i < parametros.length; i += 2) {
            url.append(i == 0 ? "?" : "&").append(parametros[i]).append("=").append(encode(parametros[i + 1]));
        }
        return url.toString();
    }

    private static String encode(String valor) {
        try {
            return URLEncoder.encode(valor == null ? "" : valor, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getIdFacebook(String idFacebook) {
        return url("get_id_facebook", "id_facebook", idFacebook);
    }

    public static String loginUserURL(String telefono, String password) {
        return url("login_user", "telefono", telefono, "password", password);
    }

    public static String registerUserURL(String telefono, String nombre, String apellidos, String email, String password) {
        return url("register_user", "telefono", telefono, "nombre", nombre, "apellidos", apellidos, "email", email, "password", password);
    }

    public static String getDatosFacebook(String idFacebook, String nombre, String apellidos, String telefono, String email) {
        return url("get_datos_facebook", "id_facebook", idFacebook, "nombre", nombre, "apellidos", apellidos, "telefono", telefono, "email", email);
    }

    public static String getCodigoTipo(String telefono, String tipo) {
        return url("get_codigo_tipo", "telefono", telefono, "tipo", tipo);
    }

    public static String UserCode(String telefono, String codigo) {
        return url("user_code", "telefono", telefono, "codigo", codigo);
    }

    public static String RePassTelTipo(String telefono, String tipo) {
        return url("re_pass_tel_tipo", "telefono", telefono, "tipo", tipo);
    }

    public static String RePassTelCode(String telefono, String codigo) {
        return url("re_pass_tel_code", "telefono", telefono, "codigo", codigo);
    }

    public static String RePassTelCodePass(String telefono, String codigo, String password) {
        return url("re_pass_tel_code_pass", "telefono", telefono, "codigo", codigo, "password", password);
    }

    public static String favoritos(String telefono) {
        return url("favoritos", "telefono", telefono);
    }

    public static String historial(String telefono) {
        return url("historial", "telefono", telefono);
    }

    public static String getPrecioLocalidad(String latitud, String longitud) {
        return url("get_precio_localidad", "latitud", latitud, "longitud", longitud);
    }

    public static String getUbicacionU(String latitud, String longitud, String telefono) {
        return url("get_ubicacion_u", "latitud", latitud, "longitud", longitud, "telefono", telefono);
    }

    public static String taxiCercano(double latitud, double longitud) {
        return url("taxi_cercano", "latitud", String.valueOf(latitud), "longitud", String.valueOf(longitud));
    }

    public static String servicioMove(String idServicio) {
        return url("servicio_move", "id_servicio", idServicio);
    }

    public static String Cancela(String idServicio, String tipo, String razon) {
        return url("cancela", "id_servicio", idServicio, "tipo", tipo, "razon", razon);
    }

    public static String califica(String idServicio, String calificacion, String comentario) {
        return url("califica", "id_servicio", idServicio, "calificacion", calificacion, "comentario", comentario);
    }
}
