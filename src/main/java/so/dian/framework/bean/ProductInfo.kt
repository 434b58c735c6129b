/*
 * Holds one sub-product's id and name, both nullable; it is Serializable, so it can go in an
 * Intent extra.
 */
package so.dian.framework.bean

import java.io.Serializable

class ProductInfo : Serializable {
    var productId: String? = null
    var productName: String? = null
}
