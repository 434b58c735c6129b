package so.dian.framework.map.location

/**
 * The last known position, kept by LocationManager and saved as JSON.
 */
class LocationInfo {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var cityCode: String? = null
    var cityName: String? = null
    var address: String = ""
    var timeStamp: Long = 0
    var isSupportDD: Boolean = false
    var pinyin: String? = null
}
