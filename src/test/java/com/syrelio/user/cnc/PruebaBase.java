package com.syrelio.user.cnc;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.syrelio.user.cnc.Retrofit.UrlsRetrofit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import taxiserver.TaxiServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the tests: the server replacement on cnc.url, its printed codes, waiting, dialogs. */
public abstract class PruebaBase {

    private static final ByteArrayOutputStream SALIDA = new ByteArrayOutputStream();

    static {
        OutputStream doble = new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (SALIDA) {
                    SALIDA.write(b);
                }
                System.out.write(b);
            }
        };
        TaxiServer.start(URI.create(System.getProperty("cnc.url")).getPort(), new PrintStream(doble, true));
    }

    /** The last code that the server "sent" to that phone by SMS or call. */
    protected static String codigo(String telefono) {
        String salida;
        synchronized (SALIDA) {
            salida = SALIDA.toString(StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("a " + telefono + ": (\\d{4})").matcher(salida);
        String codigo = null;
        while (m.find()) {
            codigo = m.group(1);
        }
        return codigo;
    }

    /** Calls the server as another client would (a driver, or a setup step); GET, or POST form. */
    protected static String servidor(String pagina, boolean post, String... parametros) throws Exception {
        StringBuilder datos = new StringBuilder();
        for (int i = 0; i < parametros.length; i += 2) {
            datos.append(i == 0 ? "" : "&").append(parametros[i]).append('=')
                    .append(URLEncoder.encode(parametros[i + 1], "UTF-8"));
        }
        String url = System.getProperty("cnc.url") + pagina + (post ? "" : "?" + datos);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post) {
            c.setDoOutput(true);
            c.getOutputStream().write(datos.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the steps with the server out of reach: every connection, Retrofit's too, goes to a proxy that isn't there. */
    protected static void sinServidor(Pasos pasos) throws Exception {
        porProxy(1, pasos);
    }

    /** Runs the steps; the app must ask for that page, and no address that it asks for may hold the value. */
    protected static void fueraDeLaDireccion(String pagina, String valor, Pasos pasos) throws Exception {
        List<String> direcciones = new CopyOnWriteArrayList<>();
        ProxySelector antes = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                direcciones.add(uri.toString());
                return List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            pasos.correr();
        } finally {
            ProxySelector.setDefault(antes);
        }
        assertTrue(direcciones.toString(), direcciones.toString().contains(pagina));
        assertFalse(direcciones.toString(), direcciones.toString().contains(valor));
    }

    /** Whether a shown dialog still shows that text, once a second has passed for closing animations. */
    protected static boolean seMuestra(String texto) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && buscar(d.getWindow().getDecorView(), texto) != null) {
                return true;
            }
        }
        return false;
    }

    /** Paths that respuesta's replacement has answered. */
    protected static final List<String> pedidas = new CopyOnWriteArrayList<>();

    /** Runs the steps with every request answered by that JSON, or for null by an error with no body. */
    protected static void respuesta(String json, Pasos pasos) throws Exception {
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            byte[] b = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(json == null ? 500 : 200, json == null ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
            pedidas.add(ex.getRequestURI().getPath());
        });
        proxy.start();
        pedidas.clear();
        try {
            porProxy(proxy.getAddress().getPort(), pasos);
        } finally {
            proxy.stop(0);
        }
    }

    /** Sends every connection through a proxy on that port: the JDK's proxy settings reach HttpURLConnection and, once its pooled connections are gone, Retrofit's client. */
    private static void porProxy(int puerto, Pasos pasos) throws Exception {
        String[] claves = {"http.nonProxyHosts", "http.proxyHost", "http.proxyPort"};
        String[] valores = {"", "127.0.0.1", String.valueOf(puerto)};
        sinConexiones();
        for (int i = 0; i < claves.length; i++) {
            System.setProperty(claves[i], valores[i]);
        }
        try {
            pasos.correr();
        } finally {
            for (String clave : claves) {
                System.clearProperty(clave);
            }
            sinConexiones();
        }
    }

    private static void sinConexiones() throws InterruptedException {
        while (UrlsRetrofit.client.dispatcher().runningCallsCount() > 0) {
            Thread.sleep(10);
        }
        UrlsRetrofit.client.connectionPool().evictAll();
    }

    protected interface Pasos {
        void correr() throws Exception;
    }

    /** A registered account whose code is validated, as after its first login. */
    protected static void cuentaValidada(String telefono, String password) throws Exception {
        servidor("register_user.php", false, "telefono", telefono, "nombre", "Ana", "apellidos", "Ruiz Gómez",
                "email", "ana@correo.mx", "password", password);
        servidor("user_code.php", false, "telefono", telefono, "codigo", codigo(telefono));
    }

    /** Runs the main looper until the condition holds; the server answers on other threads. */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fin) {
            shadowOf(getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("La condición no se cumplió a tiempo");
    }

    /** Registro as a login saves it, for an account that the server has validated. */
    protected static void sesion(String telefono) throws Exception {
        cuentaValidada(telefono, "secreto1");
        contexto().getSharedPreferences("Registro", Context.MODE_PRIVATE).edit().putBoolean("registrado", true)
                .putString("TELEFONO", telefono).putString("NOMBRE", "Ana").putString("APELLIDOS", "Ruiz Gómez")
                .putString("EMAIL", "ana@correo.mx").putString("UBICACION", "0").commit();
    }

    /** A service that the user asked the server for, with a session and the host's location. */
    protected static String servicio(String telefono) throws Exception {
        sesion(telefono);
        ubicacion(22.1517, -100.9766);
        return new JSONObject(servidor("pedir_taxi.php", true, "telefono", telefono, "calle", "5 de Mayo",
                "numero", "215 Col: Centro", "referencia", "Portón verde", "categoria", "Sedán", "latitud", "22.1517",
                "longitud", "-100.9766", "id_precio_municipio", "1")).getString("id_servicio");
    }

    /** Such a service stored in Servicio as PedirFragment stores it. */
    protected static String pedido(String telefono) throws Exception {
        String id = servicio(telefono);
        contexto().getSharedPreferences("Servicio", Context.MODE_PRIVATE).edit().putString("id_servicio", id).putInt("status_servicio", 0)
                .putString("cancelarservicio", id).putString("latitudusuario", "22.1517")
                .putString("longitudusuario", "-100.9766").commit();
        return id;
    }

    /** The host's GPS on, with a fix at that point, as the device would give it. */
    protected static Location ubicacion(double latitud, double longitud) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) contexto().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = fix(latitud, longitud);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        return fix;
    }

    /** A GPS fix at that point, taken now. */
    protected static Location fix(double latitud, double longitud) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitud);
        fix.setLongitude(longitud);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    protected static Context contexto() {
        return RuntimeEnvironment.getApplication();
    }

    /** Every text that the latest dialog shows, joined by new lines. */
    protected static String textoDialogo() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : String.join("\n", textos(d.getWindow().getDecorView(), new ArrayList<>()));
    }

    /** Taps the view of the latest dialog that shows that text. */
    protected static void pulsarEnDialogo(String texto) {
        View v = buscar(ShadowDialog.getLatestDialog().getWindow().getDecorView(), texto);
        if (v == null) {
            fail("Sin vista con el texto " + texto);
        }
        v.performClick();
        shadowOf(getMainLooper()).idle();
    }

    protected static View buscar(View v, String texto) {
        if (v instanceof TextView && v.isShown() && texto.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hallado = buscar(((ViewGroup) v).getChildAt(i), texto);
                if (hallado != null) {
                    return hallado;
                }
            }
        }
        return null;
    }

    private static List<String> textos(View v, List<String> lista) {
        if (v instanceof TextView && v.isShown()) {
            lista.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                textos(((ViewGroup) v).getChildAt(i), lista);
            }
        }
        return lista;
    }
}
