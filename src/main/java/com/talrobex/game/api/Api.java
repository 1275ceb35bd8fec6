/*
 * Declares the Retrofit service for the update check: a GET to CHECK_UPDATE carrying package name
 * and version code as query parameters, emitting the wrapped VersionEntity response.
 */
package com.talrobex.game.api;

import com.talrobex.game.entity.VersionEntity;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface Api {
    /**
     * Base URL that HttpUtils hands to Retrofit when it builds this service.
     */
    String DOMAIN = "http://g.game-vendor.example";

    String CHECK_UPDATE = "/cms/h5/update.php";

    /**
     * check version update
     *
     * @param packageName 包名
     * @param versionCode 版本号
     */
    @GET(CHECK_UPDATE)
    Observable<ApiResponse<VersionEntity>> checkUpdate(@Query("pname") String packageName, @Query("version") int versionCode);

}
