package com.tornero.idogpotty.http;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Holds the one Retrofit service of the app. Replies are read as plain strings, calls are RxJava
 * Observables. The base URL is the system property URL_HEAD when set (a run or a test points the
 * app at its own back end), else ConstantValues.URL_HEAD; the service is built again if it changes.
 */
public class Http {
    private static Http http;
    private Context context;
    private String baseUrl;
    private RequestServices normalService;

    private Http() {
    }

    public static synchronized Http getInstance() {
        if (http == null) {
            http = new Http();
        }
        return http;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public synchronized RequestServices getNormalService() {
        String url = System.getProperty("URL_HEAD", ConstantValues.URL_HEAD);
        if (normalService == null || !url.equals(baseUrl)) {
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(url)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
            normalService = retrofit.create(RequestServices.class);
            baseUrl = url;
        }
        return normalService;
    }
}
