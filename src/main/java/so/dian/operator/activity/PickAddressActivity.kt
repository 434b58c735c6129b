/*
 * Lets the user pick a shop position on a Tencent map. A paged list of nearby positions is fetched
 * from "1.0/address/position" around mCurLongitude/mCurLatitude. The list reloads when a location
 * fix arrives or when the user finishes dragging the map. The centre starts from the stored
 * location, may be overridden by intent extras, and then follows location fixes and camera moves.
 * Tapping an item animates an anchor marker to it and opens the operator module's add-shop screen.
 * The chosen position comes back through onActivityResult and is returned to the caller with
 * RESULT_OK by onAddressSelected.
 */
package so.dian.operator.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import com.alibaba.fastjson.JSONObject
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.LatLng
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.zhy.adapter.recyclerview.CommonAdapter

import so.dian.framework.PermissionManager
import so.dian.framework.bean.PositionOutDO
import so.dian.framework.constant.BaseConstant
import so.dian.framework.map.AMapPresenter
import so.dian.framework.map.location.AMapLocationManager
import so.dian.framework.map.location.LocationInfo
import so.dian.framework.map.location.LocationManager
import so.dian.framework.map.util.AMapUtil
import so.dian.framework.module.ModuleManager
import so.dian.framework.recyclerview.DefaultEmptyView
import so.dian.framework.recyclerview.RecyclerListView
import so.dian.framework.utils.LocationUtils
import so.dian.operator.R
import so.dian.operator.utils.MapDataUtils

class PickAddressActivity : BaseMapActivity(), AMapPresenter.AMapView, View.OnClickListener, TencentMap.OnCameraChangeListener {

    /**
     * Built in initView; its request parameters read mCurLongitude, mCurLatitude and mKeyword at
     * the moment beginRefreshing is called, so those must be updated before each refresh.
     */
    private var listView: RecyclerListView<PositionOutDO>? = null

    private var mAdapter: PickAddressAdapter? = null
    /**
     * The position that onAddressSelected returns: the first row after each load, a tapped row, or
     * the object returned by the search or add-shop screen, and null after an empty load.
     */
    private var currentPosition: PositionOutDO? = null

    private var mPermissionManager: PermissionManager? = null


    /**
     * bd经度
     */
    private var mCurLongitude: Double? = null // 经度

    /**bd纬度
     */
    private var mCurLatitude: Double? = null // 纬度

    /**
     * 大头针marker
     */
    private var tagMarker: Marker? = null

    /**当前gps坐标
     */
    private var nowLongitude: Double = 0.0
    /**
     * nowLongitude/nowLatitude track where the anchor marker sits; they are the start point passed
     * to MapDataUtils.initData, so every move of the marker must update them too.
     */
    private var nowLatitude: Double = 0.0

    private var mOkTv: TextView? = null
    private var mKeyword: String? = null
    private var mSearchBar: View? = null
    private var mAddAddress: View? = null
    private var mLocatingView: View? = null

    private var mLocationManager: AMapLocationManager? = null

    /**
     * True until a location fix succeeds; a failed fix or a tap on the locate icon sets it again,
     * and onRequestPermissionsResult requests a fix only while it is true.
     */
    private var needLocation = true

    /**
     * Created together with the anchor marker; its isRunning and isMoveCallBack flags make item
     * taps and camera callbacks be ignored while it moves the marker.
     */
    private var mapDataUtil: MapDataUtils? = null

    private val mLocationChangedListener = object : AMapLocationManager.LocationChangedListener {

        override fun onLocationUpdateFailed() {
            needLocation = true
        }

        override fun onLocationChanged(location: LocationInfo) {
            mCurLongitude = location.longitude //经度
            mCurLatitude = location.latitude //纬度

            if (needLocation) { //需要重新定位
                needLocation = false
            }

            // The anchor marker and its tracked start point follow the fix only once the marker
            // exists; before that only the search centre changes.
            val currentLln = LatLng(mCurLatitude!!, mCurLongitude!!)
            if (tagMarker != null) {
                nowLongitude = mCurLongitude!!
                nowLatitude = mCurLatitude!!

                tagMarker!!.position = currentLln
            }


            mMapPresenter.notifyLocationChanged()

            Log.e(TAG, "beginRefreshing")

            // Reloads the list around the new fix.
            listView!!.beginRefreshing()

        }
    }

    // Short upward bounce that reverses once
    private val verticalTranslateAnimation: TranslateAnimation
        get() {
            // Each read builds a fresh animation: 20 px upward over 200 ms with deceleration, then
            // the single reversed repeat brings it back, 400 ms in total.
            val animation = TranslateAnimation(0f, 0f, 0f, -20f)
            animation.interpolator = DecelerateInterpolator()
            animation.duration = 200L
            animation.startOffset = 0L
            animation.repeatCount = 1
            animation.repeatMode = Animation.REVERSE
            return animation
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_select_location_map)
        setupAMap(R.id.map, savedInstanceState)
        val bundle = intent.extras
        // The intent must carry extras; a missing or blank keyword leads to an empty keyword in
        // list requests.
        mKeyword = bundle!!.getString("keyword")

        initView()

        mPermissionManager = PermissionManager(this)
        // The permission result arrives in onRequestPermissionsResult, which then asks for a
        // location fix.
        mPermissionManager!!.pickLocatePermission()
    }

    override fun createMapPresenter(): AMapPresenter {
        return PickAddressPresenter(activity, this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mPermissionManager!!.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A fix is requested after any permission result as long as no fix has succeeded yet.
        if (needLocation) {
            getCurrentLbsLocation()
        }
    }

    /**
     * Wires the buttons and builds the list; the list callbacks rely on mAdapter, tagMarker and
     * mapDataUtil, which are created later.
     */
    internal fun initView() {

        mOkTv = findViewById(R.id.tv_ok) as TextView
        mOkTv!!.setOnClickListener { onAddressSelected() }

        mLocatingView = findViewById(R.id.address_locating_icon)
        mLocatingView!!.setOnClickListener(this)

        mAddAddress = findViewById(R.id.tv_add_address)
        mAddAddress!!.setOnClickListener(this)

        mSearchBar = findViewById(R.id.searchBar)

        findViewById<View>(R.id.tv_action_bar_back).setOnClickListener { onBackPressed() }


        mSearchBar!!.setOnClickListener(this)

        //listview
        listView = object : RecyclerListView<PositionOutDO>(this) {
            override val requestParams: JSONObject
                get() {
                    val jsonObject = JSONObject()
                    try {
                        // Coordinates go out as strings, paging comes from the list's currentPage
                        // and pageSize, and a blank keyword is sent as an empty string.
                        jsonObject.put("longitude", "$mCurLongitude")
                        jsonObject.put("latitude", "$mCurLatitude")
                        if (!TextUtils.isEmpty(mKeyword)) {
                            jsonObject.put("keyword", mKeyword)
                        } else {
                            jsonObject.put("keyword", "")
                        }
                        jsonObject.put("pageNo", currentPage)
                        jsonObject.put("pageSize", pageSize)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    return jsonObject
                }

            override val requestClass: Class<PositionOutDO>
                get() = PositionOutDO::class.java

            override val requestUrl: String
                get() = "1.0/address/position"

            override fun isGetMethod(): Boolean = false

            // Each successful load resets the selection to row 0 and makes the first result the
            // current choice, so confirming without a tap returns that row; an empty load clears
            // it, so onAddressSelected shows the prompt instead.
            override fun beforeSuccess(list: List<PositionOutDO>) {
                super.beforeSuccess(list)

                mAdapter!!.setCurrentPosition(0)

                if (list.isNotEmpty()) {
                    currentPosition = list[0]
                } else {
                    currentPosition = null
                }
            }

            override fun getAdapter(dataList: List<PositionOutDO>): CommonAdapter<PositionOutDO> {
                // Created once on the first load and reused for every later load.
                if (mAdapter == null) {
                    mAdapter = PickAddressAdapter(context, R.layout.shz_location_hint_item, dataList)
                    mAdapter!!.setIsShowSelected(true)
                }
                return mAdapter!!
            }

            override fun onItemClick(view: View, viewHolder: RecyclerView.ViewHolder, position: Int) {

                // Taps are ignored while the marker animation runs, so a second animation never
                // starts from a moving start point.
                if (mapDataUtil != null && mapDataUtil!!.isRunning) {
                    return
                }

                currentPosition = dataList[position]

                Log.v(TAG, "click address: " + currentPosition!!.address + currentPosition!!.address)

                // If the tap comes before the anchor marker exists, it is created at the current
                // centre and the camera moves there first.
                if (tagMarker == null) {
                    nowLongitude = mCurLongitude!!
                    nowLatitude = mCurLatitude!!
                    tagMarker = mMapPresenter.addMark(mCurLatitude, mCurLongitude, "", "", R.mipmap.map_anchor)
                    val aMap = mMapPresenter.aMap
                    AMapUtil.moveCamera(aMap, mCurLatitude!!, mCurLongitude!!, true)

                    mapDataUtil = MapDataUtils(tagMarker, mMapPresenter.aMap)
                }

                // The anchor animates from its tracked spot to the item's bd coordinates, which
                // then become the new start point; e.g. marker at (120.10, 30.20) and item at
                // (120.12, 30.25): the animation runs between them and nowLongitude/nowLatitude
                // become 120.12/30.25.
                mapDataUtil!!.initData(nowLongitude, nowLatitude, currentPosition!!.bdLongitude, currentPosition!!.bdLatitude)

                nowLongitude = currentPosition!!.bdLongitude
                nowLatitude = currentPosition!!.bdLatitude


                mAdapter!!.setCurrentPosition(position)

                notifyDataSetChanged()

                // Opens the add-shop screen for this item with REQUEST_CODE_ADD_SHOP, passing its
                // latitude and longitude; the result is handled in onActivityResult, which returns
                // the chosen position.
                val operatorModule = ModuleManager.instance.operatorModule
                operatorModule!!.addShop(currentPosition!!,currentPosition!!.latitude, currentPosition!!.longitude, BaseConstant.REQUEST_CODE_ADD_SHOP, this@PickAddressActivity.activity)
            }

            override val emptyView: View?
                get() {
                    val emptyView = DefaultEmptyView(context)
                    emptyView.setText("附近没有搜索到门店")
                    return emptyView
                }
        }
        listView!!.attachToParent(findViewById(R.id.fl_content) as FrameLayout)

    }

    /**
     * Stored location comes first; GPS_LONG/GPS_LAT extras replace a coordinate only when
     * non-zero, e.g. stored longitude 120.1 with extra 0.0 keeps 120.1, while extra 121.5 gives
     * 121.5. If neither source sets a coordinate it stays null and the !! calls in onSetUpAMap
     * throw. A live fix is requested last.
     */
    internal fun initData() {
        currentPosition = PositionOutDO()

        mLocationManager = AMapLocationManager.getInstance()

        val locationDO = LocationManager.instance.locationInfo
        if (locationDO != null) {
            mCurLongitude = locationDO.longitude
            mCurLatitude = locationDO.latitude
        }


        val params = intent.extras

        if (params != null) {
            mCurLongitude = if (params.getDouble(BaseConstant.GPS_LONG, 0.0) == 0.0) mCurLongitude else params.getDouble(BaseConstant.GPS_LONG)
            mCurLatitude = if (params.getDouble(BaseConstant.GPS_LAT, 0.0) == 0.0) mCurLatitude else params.getDouble(BaseConstant.GPS_LAT)
        }

        Log.v(TAG, "longitude: $mCurLongitude, latitude:$mCurLatitude")

        getCurrentLbsLocation()
    }

    /**
     * Overwrites the search centre used by the next list request and by the returned position.
     */
    internal fun setIntentLbsLocation(curLongitude: Double, curLatitude: Double) {
        mCurLongitude = curLongitude
        mCurLatitude = curLatitude
    }

    internal fun getCurrentLbsLocation() {
        LocationUtils.updateLocation(this, mLocationChangedListener)
    }



    /**
     * initData must run first because the marker and camera calls below dereference the centre.
     * Two markers are added: a fixed current-location icon, and the movable anchor, created only
     * if absent.
     */
    override fun onSetUpAMap() {

        initData()

        //监听拖动
        mMapPresenter.setOnCameraChangeListener(this)

        mMapPresenter.addMark(mCurLatitude, mCurLongitude, "", "", R.mipmap.icn_map_current)
        val aMap = mMapPresenter.aMap
        AMapUtil.moveCamera(aMap, mCurLatitude!!, mCurLongitude!!, true)

        if (tagMarker == null) {
            nowLongitude = mCurLongitude!!
            nowLatitude = mCurLatitude!!
            tagMarker = mMapPresenter.addMark(mCurLatitude, mCurLongitude, "", "", R.mipmap.map_anchor)
            val aMap = mMapPresenter.aMap
            AMapUtil.moveCamera(aMap, mCurLatitude!!, mCurLongitude!!, true)

            mapDataUtil = MapDataUtils(tagMarker, mMapPresenter.aMap)
        }
    }


    override fun onTagPosChanged(tagPos: LatLng, curPos: LatLng) {}

    override fun onClick(v: View) {
        when (v.id) {
            R.id.address_locating_icon -> {
                needLocation = true
                getCurrentLbsLocation()
            }
            R.id.tv_add_address -> {
                // A toast appears when either coordinate is exactly 0.0; otherwise the add-shop
                // screen opens at the current centre with REQUEST_CODE_ADD_SHOP.
                if (mCurLatitude == 0.0 || mCurLongitude == 0.0) {
                    Toast.makeText(this, "没有获取到位置信息，请确认已打开定位功能", Toast.LENGTH_SHORT).show()
                } else {
                    val operatorModule = ModuleManager.instance.operatorModule
                    operatorModule!!.addShop(mCurLatitude!!, mCurLongitude!!, BaseConstant.REQUEST_CODE_ADD_SHOP, activity)
                }
            }
            R.id.searchBar -> {
                val operatorModule = ModuleManager.instance.operatorModule
                // The search screen's result is handled by the REQUEST_CODE_SEARCH_SHOP branch of
                // onActivityResult.
                operatorModule!!.searchShop(mCurLatitude!!, mCurLongitude!!, BaseConstant.REQUEST_CODE_SEARCH_SHOP, activity)
            }
        }
    }


    override fun onCameraChange(cameraPosition: CameraPosition) {
        Log.v(TAG, "onCameraChange: " + cameraPosition.toString())
    }

    /**
     * When a drag ends, the camera target becomes the new search centre through onLocationChanged;
     * cameraPosition must be non-null.
     */
    override fun onCameraChangeFinished(cameraPosition: CameraPosition?) {
        Log.v(TAG, "onCameraChangeFinish:" + cameraPosition)

        val mAnimation = verticalTranslateAnimation
        mAnimation.startNow()

        //定位
        val position = cameraPosition!!.target
         onLocationChanged(position)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A picked address only recentres the camera on its bd coordinates; search and add-shop
        // results become the current position and finish through onAddressSelected. Other codes
        // and non-OK results reach only super.
        if (resultCode == Activity.RESULT_OK && requestCode == BaseConstant.REQUEST_CODE_PICK_ADDRESS) {
            val mBundle = data!!.extras
            val mSelectPosition = mBundle!!.getSerializable("positionDO") as PositionOutDO
            if (mSelectPosition != null) {
                val position = LatLng(mSelectPosition.bdLatitude, mSelectPosition.bdLongitude)
                val aMap = mMapPresenter.aMap
                aMap!!.moveCamera(CameraUpdateFactory.newLatLng(position))
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == BaseConstant.REQUEST_CODE_SEARCH_SHOP) {
            val positionDO = data!!.getSerializableExtra("INTENT_SELECTED_ADDRESS") as PositionOutDO
            currentPosition = positionDO

            onAddressSelected()
        } else if (resultCode == Activity.RESULT_OK && requestCode == BaseConstant.REQUEST_CODE_ADD_SHOP) {
            val positionDO = data!!.getSerializableExtra("INTENT_SELECTED_ADDRESS") as PositionOutDO
            currentPosition = positionDO

            onAddressSelected()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Last camera target accepted by onLocationChanged, used to skip repeated callbacks for the
     * same target.
     */
    private var mLastPosition: LatLng? = null

    /**
     * 地图坐标改变
     * @param position
     */
    private fun onLocationChanged(position: LatLng) {
        // Targets are also skipped while MapDataUtils is animating or reports a move callback, so
        // camera moves caused by the marker animation neither reset the centre nor reload the
        // list; mLastPosition stays unchanged then, so that target can still be accepted later.
        if (mLastPosition == null || mLastPosition != position) {

            if (mapDataUtil != null && mapDataUtil!!.isRunning) {
                return
            }

            if (mapDataUtil != null && mapDataUtil!!.isMoveCallBack) {
                return
            }

            mLastPosition = position
            mCurLongitude = position.longitude
            mCurLatitude = position.latitude

            // The anchor snaps to the new centre and becomes the start point of the next
            // animation.
            nowLongitude = mCurLongitude!!
            nowLatitude = mCurLatitude!!

            tagMarker!!.position = position

            listView!!.beginRefreshing()
        }
    }

    /**
     * The returned position always gets bd coordinates equal to the current centre, replacing the
     * item's own. Latitude and longitude are both taken from the centre when either is exactly
     * 0.0; e.g. an item with latitude 30.25 and longitude 0.0 and a centre of (30.2, 120.1)
     * returns 30.2/120.1.
     */
    private fun onAddressSelected() {
        if (currentPosition == null) {
            Toast.makeText(this, "请选择门店", Toast.LENGTH_SHORT).show()
        } else {
            val result = Intent()

            currentPosition!!.bdLongitude = mCurLongitude!!
            currentPosition!!.bdLatitude = mCurLatitude!!

            if(currentPosition!!.latitude == 0.0 || currentPosition!!.longitude == 0.0){
                currentPosition!!.latitude = mCurLatitude!!
                currentPosition!!.longitude = mCurLongitude!!
            }

            result.putExtra("INTENT_SELECTED_ADDRESS", currentPosition)
            setResult(Activity.RESULT_OK, result)
            finish()
        }
    }

    companion object {

        /**
         * Tag for the log calls in this activity.
         */
        private var TAG = "SelectPosition"
    }

}
