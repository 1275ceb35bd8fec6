package com.talrobex.game.api;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ReportApi {
    /**
     * The trailing slash has no effect on report, because its "/h5game" path is absolute and
     * resolves from the host root.
     */
    String DOMAIN = "http://s.game-vendor.example/";

    /**
     * report api
     *
     * @param type    上报类型
     * @param action  上报行为
     * @param channel 渠道标示
     * @param appver  应用版本
     * @param modver  模块版本
     * @param mid     设备标识
     * @param game    加载的游戏名
     */
    @GET("/h5game")
    Observable<Object> report(@Query("type") String type, @Query("action") String action, @Query("channel") String channel, @Query("appver") String appver, @Query("modver") String modver, @Query("mid") String mid, @Query("game") String game);

}
