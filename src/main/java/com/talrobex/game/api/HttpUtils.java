/*
 * Process-wide holder for the two Retrofit services. initialize must run before getInstance, which
 * returns null until then, and each later initialize replaces the instance. Both services come
 * from one builder with RxJava and Gson factories and body-level HTTP logging, but only the Api
 * client also routes requests through SignInterceptor.
 */
package com.talrobex.game.api;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Description: Http Client 单实例 <br>
 */

public class HttpUtils {

    private static HttpUtils instance;
    private final Api api;
    private final ReportApi reportApi;


    public static void initialize(Context context) {
        instance = new HttpUtils(context);
    }

    public static HttpUtils getInstance() {
        return instance;
    }


    private HttpUtils(Context context) {
        Retrofit.Builder builder = new Retrofit.Builder()
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create());

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY);
        // The application context keeps the interceptor from holding on to a shorter-lived context
        // passed in.
        SignInterceptor signInterceptor = new SignInterceptor(context.getApplicationContext());
        api =
                builder.baseUrl(Api.DOMAIN)
                        .client(new OkHttpClient.Builder()
                                .addInterceptor(signInterceptor)
                                .addInterceptor(loggingInterceptor)
                                .build())
                        .build()
                        .create(Api.class);

        // Reuses the same builder: baseUrl and client are replaced here, while the adapter and
        // converter factories added above carry over.
        reportApi =
                builder.baseUrl(ReportApi.DOMAIN)
                        .client(new OkHttpClient.Builder()
                                .addInterceptor(loggingInterceptor)
                                .build())
                        .build()
                        .create(ReportApi.class);
    }

    public Api getApi() {
        return api;
    }

    public ReportApi getReportApi() {
        return reportApi;
    }
}
