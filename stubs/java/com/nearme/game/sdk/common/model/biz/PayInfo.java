/*
 * Plain stand-in for the channel's game-center SDK (sign-in and billing), which no registry here serves.
 * One order: its number, the game's attachment and the amount in fen.
 */
package com.nearme.game.sdk.common.model.biz;

public class PayInfo {
    private final String order;
    private final String attach;
    private final int amount;
    private String productName = "";
    private String productDesc = "";
    private String callbackUrl = "";

    public PayInfo(String order, String attach, int amount) {
        this.order = order;
        this.attach = attach;
        this.amount = amount;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setProductDesc(String productDesc) {
        this.productDesc = productDesc;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    @Override
    public String toString() {
        return "PayInfo{order=" + order + ", attach=" + attach + ", amount=" + amount + ", productName=" + productName
                + ", productDesc=" + productDesc + ", callbackUrl=" + callbackUrl + "}";
    }
}
