/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 */
package com.nearme.game.sdk.callback;

public interface GameExitCallback {
    void exitGame();
}
