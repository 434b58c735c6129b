/*
 * Keeps the current user's profile, token, device and selected-city data in memory. Each setter
 * mirrors its value to the helper returned by sharedHelper, which loadData later reads back from.
 * A new instance starts with every field blank, and loadData must be called with a Context to
 * restore stored values. clearData blanks both the fields and the helper. Setters that accept null
 * store it as an empty string, so the getters never return null.
 */
package so.dian.framework.user

import android.content.Context
import android.text.TextUtils

class UserInfo {
    companion object {

        val USER_ID = "userid"
        val USER_NICK = "nick"
        val USER_MOBILE = "mobile"
        val USER_AVATAR = "picUrl"
        val USER_GENDER = "gender"
    }

    private val mHelper = UserInfoHelper.sharedHelper()
    private var id = ""
    private var nick = ""
    private var avatar = ""
    private var gender = ""
    private var mobile = ""
    private var userToken = ""
    var imei = ""
    var uuid = ""
    var blackBoxId = ""
    private var deviceId = ""
    var channel = ""
    private var selectedCityCode = ""
    private var selectedCityName = ""
    var selectedLatitude = ""
        private set
    var selectedLongitude = ""
        private set
    var launchIcon = 0
    var wxUnionid: String? = ""

    /**
     * Runs after the property initializers and resets them to the same blank values; clearData
     * reuses init for that reset.
     */
    init {
        init()
    }

    private fun init() {
        id = ""
        nick = ""
        avatar = ""
        gender = ""
        mobile = ""
        userToken = ""
        imei = ""
        uuid = ""
        blackBoxId = ""
        deviceId = ""
        channel = ""
        selectedCityCode = ""
        selectedCityName = ""
        selectedLatitude = ""
        selectedLongitude = ""
        launchIcon = 0
        wxUnionid = ""
    }

    /**
     * Sets the helper's context before reading from it. Only the token, device id, id, avatar,
     * nick, gender and mobile are restored; city, coordinates, imei, uuid, channel and the rest
     * keep their current values.
     */
    fun loadData(context: Context) {
        mHelper.setContext(context)
        userToken = mHelper.userToken
        deviceId = mHelper.deviceId
        id = mHelper.id
        avatar = mHelper.avatar
        nick = mHelper.nick
        gender = mHelper.gender
        mobile = mHelper.mobile
    }

    fun getId(): String {
        return id
    }

    /**
     * Stores the normalized value locally, then writes that same value to the helper, so both
     * agree. The other profile setters follow the same pattern.
     */
    fun setId(id: String?) {
        this.id = id ?: ""
        mHelper.id = this.id
    }

    fun getNick(): String {
        return nick
    }

    fun setNick(nick: String?) {
        this.nick = nick ?: ""
        mHelper.nick = this.nick
    }

    fun getAvatar(): String {
        return avatar
    }

    fun setAvatar(avatar: String?) {
        this.avatar = avatar ?: ""
        mHelper.avatar = this.avatar
    }

    fun getGender(): String {
        return gender
    }

    fun setGender(gender: String?) {
        this.gender = gender ?: ""
        mHelper.gender = this.gender
    }

    fun getMobile(): String {
        return mobile
    }

    fun setMobile(mobile: String?) {
        this.mobile = mobile ?: ""
        mHelper.mobile = this.mobile
    }

    fun getUserToken(): String {
        return userToken
    }

    fun setUserToken(userToken: String?) {
        this.userToken = userToken ?: ""
        mHelper.userToken = this.userToken
    }

    /**
     * True only after a non-empty token has been set or loaded.
     */
    fun hasUserToken(): Boolean {
        return !TextUtils.isEmpty(getUserToken())
    }

    fun getDeviceId(): String {
        return deviceId
    }

    fun setDeviceId(deviceId: String?) {
        this.deviceId = deviceId ?: ""
        mHelper.deviceId = this.deviceId
    }

    fun getSelectedCityCode(): String {
        return selectedCityCode
    }

    /**
     * Takes a non-null code and passes it to the helper unchanged.
     */
    fun setSelectedCityCode(selectedCityCode: String) {
        this.selectedCityCode = selectedCityCode
        mHelper.setSelectedCityCode(selectedCityCode)
    }

    fun getSelectedCityName(): String {
        return selectedCityName
    }

    fun setSelectedCityName(selectedCityName: String) {
        this.selectedCityName = selectedCityName
        mHelper.setSelectedCityName(selectedCityName)
    }

    /**
     * Latitude and longitude are public to read but change only here, together, so the pair is
     * always set as one.
     */
    fun setSelectedLatitudeAndLongitude(selectedLatitude: String, selectedLongitude: String) {
        this.selectedLatitude = selectedLatitude
        this.selectedLongitude = selectedLongitude
        mHelper.setSelectedLatitudeAndLongitude(selectedLatitude, selectedLongitude)
    }

    /**
     * Resets the in-memory fields before telling the helper to clear its data.
     */
    internal fun clearData() {
        init()
        mHelper.clear()
    }
}
