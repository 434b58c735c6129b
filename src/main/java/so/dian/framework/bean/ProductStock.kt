/*
 * Wraps a product entry that carries either plain product info or typed info with a list of
 * sub-products. It identifies the entry by deviceNo for equality and hashing. toString gives a
 * short quoted summary of name, id and deviceNo.
 */
package so.dian.framework.bean

import android.text.TextUtils
import java.io.Serializable

class ProductStock : Serializable {
    /**
     * 无限库存商品信息
     */
    var productInfo: ProductInfo? = null
    /**
     * 按件或按斤分型商品信息
     */
    var productTypeInfo: ProductTypeInfo? = null
    /**
     * 弹窗关键键，在list重复点的时候匹配
     */
    var deviceNo: String? = null

    /**
     * Returns the sub-product names in list order, or null when there is no type info or no
     * sub-product list.
     */
    fun getSubNameArray(): Array<String?>? {
        if (productTypeInfo != null && productTypeInfo!!.subProductInfo != null) {
            val list = productTypeInfo!!.subProductInfo
            val goodList = arrayOfNulls<String>(list!!.size)
            for (i in list.indices) {
                goodList[i] = list[i].productName
            }
            return goodList
        }
        return null
    }

    /**
     * 根据deviceNo确认重复
     */
    override fun equals(other: Any?): Boolean {
        // A null or empty deviceNo never matches another instance, only the same object.
        return other === this || other is ProductStock && !TextUtils.isEmpty(deviceNo) && deviceNo == other.deviceNo
    }

    override fun hashCode(): Int {
        // Hashes the same field equals compares, so equal entries share a hash, and a null
        // deviceNo gives 0.
        return deviceNo?.hashCode() ?: 0
    }

    override fun toString(): String {
        val sb = StringBuilder()
        // A null productInfo prints the text null for both name and id.
        sb.append("{'productName':'").append(productInfo?.productName).append("',")
                .append("'productId':'").append(productInfo?.productId).append("',")
                .append("'deviceNo':'").append(deviceNo).append("'}")
        return sb.toString()
    }

}
