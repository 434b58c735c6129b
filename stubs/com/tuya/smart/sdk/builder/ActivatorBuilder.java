// Stand-in for the Tuya SDK's ActivatorBuilder: what an activation sends the device.
package com.tuya.smart.sdk.builder;

import android.content.Context;
import com.tuya.smart.sdk.enums.ActivatorModelEnum;

public class ActivatorBuilder {
    public String ssid;
    public String password;
    public String token;
    Context context;
    ActivatorModelEnum model;
    long timeOutSeconds;

    public ActivatorBuilder setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public ActivatorBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public ActivatorBuilder setPassword(String password) {
        this.password = password;
        return this;
    }

    public ActivatorBuilder setActivatorModel(ActivatorModelEnum model) {
        this.model = model;
        return this;
    }

    /**
     * Only stored: this stub never times out, unlike the Tuya SDK, which ends activation after
     * these seconds.
     */
    public ActivatorBuilder setTimeOut(long seconds) {
        this.timeOutSeconds = seconds;
        return this;
    }

    public ActivatorBuilder setToken(String token) {
        this.token = token;
        return this;
    }
}
