// Stand-in for the Tencent location SDK's TencentLocationRequest: how often fixes are wanted.
package com.tencent.map.geolocation;

public class TencentLocationRequest {
    long intervalMillis = 10000;

    public static TencentLocationRequest create() {
        return new TencentLocationRequest();
    }
}
