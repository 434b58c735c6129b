// Stand-in for the Tuya SDK's IRequestCallback: answer of a Tuya cloud API call.
package com.tuya.smart.sdk.api;

public interface IRequestCallback {
    void onSuccess(Object result);

    void onFailure(String code, String msg);
}
