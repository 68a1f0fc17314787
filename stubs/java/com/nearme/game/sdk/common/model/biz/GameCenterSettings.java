/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 * The settings the game starts the SDK with.
 */
package com.nearme.game.sdk.common.model.biz;

public class GameCenterSettings {
    public final boolean isDebugModel;
    public final String appId;
    public final String appKey;
    public final boolean isUseTestServer;
    public final boolean orientation;

    public GameCenterSettings(boolean isDebugModel, String appId, String appKey, boolean isUseTestServer, boolean orientation) {
        this.isDebugModel = isDebugModel;
        this.appId = appId;
        this.appKey = appKey;
        this.isUseTestServer = isUseTestServer;
        this.orientation = orientation;
    }
}
