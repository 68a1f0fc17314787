/*
 * Holds the values a Platform is built with: three strings and the landScape int, set once by the
 * constructor and afterwards only read through getters.
 */
package com.belvazo.msdk.api;

public class InitBean {
    private String appid;
    private String appkey;
    private String gameId;
    private int landScape;

    public InitBean(String appid, String appkey, String gameId, int landScape) {
        this.appid = appid;
        this.appkey = appkey;
        this.gameId = gameId;
        this.landScape = landScape;
    }

    public String getAppid() {
        return appid;
    }

    public String getAppkey() {
        return appkey;
    }

    public String getGameId() {
        return gameId;
    }

    public int getLandScape() {
        return landScape;
    }
}
