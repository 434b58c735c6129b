package so.dian.framework.bean

import java.io.Serializable

/**
 * A product type whose devices come in several sub-products; the user picks one of them.
 */
class ProductTypeInfo : Serializable {
    var subProductInfo: List<ProductInfo>? = null
}
