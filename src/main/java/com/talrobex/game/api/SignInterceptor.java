package com.talrobex.game.api;

import android.content.Context;

import com.talrobex.game.utils.DeviceUtil2;
import com.talrobex.game.utils.Utils;

import java.io.IOException;
import java.util.TreeSet;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Description: signs each request: adds the device id {@code mid}, then {@code sign}, the MD5 of the query
 * parameters sorted by name as {@code name=value} joined with {@code &} <br>
 */

public class SignInterceptor implements Interceptor {
    private final Context context;

    public SignInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // mid goes in first so that it is part of the signed text. setQueryParameter replaces any
        // mid already present.
        HttpUrl url = request.url().newBuilder()
                .setQueryParameter("mid", DeviceUtil2.getMid(context))
                .build();
        StringBuilder params = new StringBuilder();
        // TreeSet sorts names in String order and keeps each name once, e.g.
        // mid=M&pname=P&version=1. For a repeated name, only its first decoded value is signed.
        for (String name : new TreeSet<>(url.queryParameterNames())) {
            if (params.length() > 0) {
                params.append('&');
            }
            params.append(name).append('=').append(url.queryParameter(name));
        }
        // sign is added after the text is built, so it is not part of its own input.
        url = url.newBuilder()
                .setQueryParameter("sign", Utils.stringTo32LowerCaseMD5(params.toString()))
                .build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
