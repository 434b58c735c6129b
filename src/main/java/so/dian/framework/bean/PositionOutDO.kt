package so.dian.framework.bean

import java.io.Serializable

/**
 * A place from 1.0/address/position, or the one the user picked. latitude/longitude are the
 * place's own, bdLatitude/bdLongitude the map position it was picked at.
 */
class PositionOutDO : Serializable {
    var name: String? = null
    var address: String? = null
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var bdLatitude: Double = 0.0
    var bdLongitude: Double = 0.0
    var district: String? = null
    var cityCode: String? = null
}
