// Stand-in for the Tuya SDK's ActivatorModelEnum: how the phone hands the device its Wi-Fi (TY_AP:
// through the device's own hotspot).
package com.tuya.smart.sdk.enums;

public enum ActivatorModelEnum {
    TY_AP
}
