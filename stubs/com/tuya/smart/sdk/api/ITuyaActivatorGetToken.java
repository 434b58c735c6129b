// Stand-in for the Tuya SDK's ITuyaActivatorGetToken: outcome of asking for an activation token.
package com.tuya.smart.sdk.api;

public interface ITuyaActivatorGetToken {
    void onSuccess(String token);

    void onFailure(String code, String msg);
}
