package com.talrobex.game.entity;

/**
 * Description: the data of an update reply <br>
 */

public class VersionEntity {
    /**
     * Gson fills this from data.downLoadUrl, so the field must keep this spelling.
     */
    private String downLoadUrl;

    public String getDownLoadUrl() {
        return downLoadUrl;
    }

    @Override
    public String toString() {
        return "VersionEntity{" +
                "downLoadUrl='" + downLoadUrl + '\'' +
                '}';
    }
}
