/*
 * Declares the taxi service's HTTP API as a Retrofit interface and builds one shared client for
 * it. The interface constants chain together: an OkHttpClient, then a Retrofit instance on the
 * base URL, then the URLS_RETROFIT proxy that callers use. Each method posts form-encoded fields
 * to a relative PHP path and returns a call whose result is the raw response body.
 */
package com.syrelio.user.cnc.Retrofit;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface UrlsRetrofit {

    /**
     * Endpoint paths below are relative, so this base must keep its trailing slash or Retrofit
     * rejects it. The system property cnc.url points it at another server.
     */
    String URL_BASE = System.getProperty("cnc.url", "https://taxiservice.example/produccion/nacional/user/android/");

    /**
     * Connect, write and read timeouts are each 30 seconds, so a stalled server fails the call
     * instead of hanging it.
     */
    OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * No converter factory is added, so the methods here return raw ResponseBody and callers parse
     * it themselves.
     */
    Retrofit retrofit = new Retrofit.Builder()
            .baseUrl(URL_BASE)
            .client(client)
            .build();

    /**
     * Interface fields are implicitly static and final, so this proxy is created once, when the
     * interface is initialized, and shared by every caller.
     */
    UrlsRetrofit URLS_RETROFIT = retrofit.create(UrlsRetrofit.class);

    /**
     * Each parameter becomes a form field named by its annotation, and ids and coordinates are
     * sent as strings.
     */
    @FormUrlEncoded
    @POST("pedir_taxi.php")
    Call<ResponseBody> pedirTaxi(@Field("telefono") String telefono, @Field("calle") String calle,
                                 @Field("numero") String numero, @Field("referencia") String referencia,
                                 @Field("categoria") String categoria, @Field("latitud") String latitud,
                                 @Field("longitud") String longitud, @Field("id_precio_municipio") String id_precio_municipio);

    @FormUrlEncoded
    @POST("estatus_taxi.php")
    Call<ResponseBody> checarServicio(@Field("id_servicio") String id_servicio);

    @FormUrlEncoded
    @POST("actualizar_servicio.php")
    Call<ResponseBody> actualizarServicio(@Field("id_servicio") String id_servicio, @Field("valor") String valor,
                                          @Field("latitud") String latitud, @Field("longitud") String longitud);

}
