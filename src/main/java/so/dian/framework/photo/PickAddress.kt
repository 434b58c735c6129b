/*
 * Sends a picked position back over the JS bridge as a JSON string, with success set to true and
 * the position under data; with a null callback nothing is sent.
 */
package so.dian.framework.photo

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.github.lzyzsd.jsbridge.CallBackFunction

import so.dian.framework.bean.PositionOutDO

class PickAddress(private val mImageUploadingCallback: CallBackFunction?) {

    fun callback(pos: PositionOutDO) {
        if (mImageUploadingCallback != null) {
            val result = JSONObject()
            result["success"] = true
            result["data"] = pos
            mImageUploadingCallback.onCallBack(JSON.toJSONString(result))
        }
    }

}
