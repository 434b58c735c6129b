package so.dian.framework.bean

/**
 * The version file's answer (CommonApi.checkUpdate): the newest version and where to get it.
 */
class UpdateInfo {
    var url: String? = null
    var versionNumber: Int = 0
    var message: String? = null
    /**
     * 2 is a forced update: no cancel button and no throttle.
     */
    var type: Int = 0
}
