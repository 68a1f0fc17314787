/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 * The role the game reports: game id, server, role name and level.
 */
package com.nearme.game.sdk.common.model.biz;

public class ReportUserGameInfoParam {
    private final String gameId;
    private final String service;
    private final String role;
    private final String grade;

    public ReportUserGameInfoParam(String gameId, String service, String role, String grade) {
        this.gameId = gameId;
        this.service = service;
        this.role = role;
        this.grade = grade;
    }

    @Override
    public String toString() {
        return "ReportUserGameInfoParam{gameId=" + gameId + ", service=" + service + ", role=" + role + ", grade=" + grade + "}";
    }
}
