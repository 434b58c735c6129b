// Stand-in for the Tuya SDK's ITuyaActivator: one activation of a device (see TuyaActivator).
package com.tuya.smart.sdk.api;

public interface ITuyaActivator {
    void start();

    void stop();

    void onDestroy();
}
