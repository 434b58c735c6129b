// Stand-in for the JsBridge library's CallBackFunction: answers a bridge call with a string.
package com.github.lzyzsd.jsbridge;

public interface CallBackFunction {
    void onCallBack(String data);
}
