/*
 * Answer of an MRequestManager request: the response body, or an error text.
 */
package com.belvazo.msdk.api;

public interface MRequestCallBack {
    void onRequestSuccess(String content);

    void onRequestError(String errorMsg);
}
