/*
 * Runs one location request at a time for many waiting listeners: updateLocation queues a listener
 * and, only when no request is active, starts an SDK request guarded by a 15-second timer. A valid
 * fix is written into LocationManager's shared LocationInfo, saved, and signalled through a
 * main-looper handler, which stops updates and notifies listeners. A bad fix or a timeout retries
 * until the retry counter reaches 2, then reports failure. Either outcome clears the active flag,
 * empties the listener queue, calls each queued listener once on the main thread and sends a local
 * broadcast carrying a success extra.
 */
package so.dian.framework.map.location

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.support.v4.content.LocalBroadcastManager
import android.util.Log

import com.tencent.map.geolocation.TencentLocation
import com.tencent.map.geolocation.TencentLocationListener
import com.tencent.map.geolocation.TencentLocationManager
import com.tencent.map.geolocation.TencentLocationRequest

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantReadWriteLock

import org.json.JSONException
import org.json.JSONObject

class AMapLocationManager private constructor() : Handler.Callback {
    /**
     * Watchdog for the running request; it is replaced on each start, and its cancelled state
     * decides whether an SDK result is still accepted.
     */
    private var mTimerKiller: AsyncTask<Void, Void, Void>? = null
    private var mAMapLocationClient: TencentLocationManager? = null
    /**
     * True from the first queued request until drainCallbacks; compareAndSet on it keeps a second
     * updateLocation call from starting another request.
     */
    private val mIsUpdating = AtomicBoolean(false)
    /**
     * Bound to the main looper, so both success and SDK-reported failure are handled, and
     * listeners notified, on the main thread.
     */
    private val mHandler = Handler(Looper.getMainLooper(), this)

    /**
     * Listeners waiting for the current outcome; each is removed once notified, so it must be
     * added again for every request.
     */
    private val mLocationChangedListeners = ArrayList<LocationChangedListener>()
    private val mListenerListLock = ReentrantReadWriteLock()
    private var mContext: Context? = null

    /**
     * Counts client creations within one cycle; startLocation increments it only when it must
     * create the client, which stopLocate forces by nulling it. Starting from 0, a first attempt
     * gives 1 and one retry gives 2, after which failure is reported and it resets to 0.
     */
    private var retry: Int = 0

    interface LocationChangedListener {


        fun onLocationChanged(location: LocationInfo)

        fun onLocationUpdateFailed()
    }

    /**
     * Reports true when no timer has been created yet, as well as after cancelTimerKiller.
     */
    @Synchronized
    private fun isTimerKillerCanceled(): Boolean {
        val canceled: Boolean
        if (mTimerKiller != null) {
            Log.d(TAG, "TimeKiller >> canceled=" + mTimerKiller!!.isCancelled)
            canceled = mTimerKiller!!.isCancelled
        } else {
            canceled = true
        }
        return canceled
    }


    /**
     * Reads the flag set by updateLocation and cleared when listeners are drained.
     */
    fun isLocating() = mIsUpdating.get()

    /**
     * Adding under the write lock keeps drainCallbacks' snapshot from racing additions made on
     * other threads.
     */
    fun addLocationChangedListener(listener: LocationChangedListener) {
        mListenerListLock.writeLock().lock()
        try {
            mLocationChangedListeners.add(listener)
        } finally {
            mListenerListLock.writeLock().unlock()
        }
    }

    /**
     * remove drops only the first matching entry, so a listener added twice is still called once.
     */
    fun removeLocationChangedListener(listener: LocationChangedListener) {
        mListenerListLock.writeLock().lock()
        try {
            mLocationChangedListeners.remove(listener)
        } finally {
            mListenerListLock.writeLock().unlock()
        }
    }

    /**
     * The updating flag is cleared before notifying. Each queued listener is removed and then hears
     * one outcome, outside the lock, so a listener may add or remove listeners or request a new
     * location from its callback. On success all of them receive the same shared LocationInfo.
     */
    private fun drainCallbacks(success: Boolean) {
        val listeners = ArrayList<LocationChangedListener>()
        mListenerListLock.writeLock().lock()
        try {
            disableLocation()
            listeners.addAll(mLocationChangedListeners)
            mLocationChangedListeners.clear()
        } finally {
            mListenerListLock.writeLock().unlock()
        }
        val size = listeners.size
        // Failure calls only onLocationUpdateFailed; success reads the shared LocationInfo again
        // for each listener and asserts it non-null.
        for (i in 0..size - 1) {
            if (success) {
                val location = LocationManager.instance.locationInfo
                val listener = listeners[i]
                listener.onLocationChanged(location!!)
            } else {
                listeners[i].onLocationUpdateFailed()
            }
        }

        // The broadcast goes out after every listener has run and needs init to have set the
        // context.
        LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(Intent(LOCATION_BROAD_ACTION).putExtra(LOCATION_BROAD_ACTION_EXTRA_IS_SUCCESS, success))
    }

    fun init(cxt: Context) {
        this.mContext = cxt
    }


    @Synchronized
    fun updateLocation(listener: LocationChangedListener?) {
        if (listener != null) {
            addLocationChangedListener(listener)
        }
        if (mIsUpdating.compareAndSet(false, true)) {
            startLocation()
        }
    }

    /**
     * The timer is armed before the request, so a request that throws still ends in the timeout
     * path; only a newly created client counts toward retry, while reusing an existing one does
     * not.
     */
    private fun startLocation() {
        setTimerKiller(15)
        try {
            val request = TencentLocationRequest.create()
            if (mAMapLocationClient == null) {
                mAMapLocationClient=TencentLocationManager.getInstance(mContext)
                if (mAMapLocationClient != null) {
                    retry++
                    mAMapLocationClient!!.requestLocationUpdates(request, mAmapListener)
                }
            } else {
                mAMapLocationClient!!.requestLocationUpdates(request, mAmapListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun startLocationAsync() {
        object : AsyncTask<Void, Void, TencentLocationManager>() {
            override fun doInBackground(vararg params: Void): TencentLocationManager? {
                var proxy: TencentLocationManager? = null
                try {
                    Log.d(TAG, "Get LocationManagerProxy Async...")
                    proxy = TencentLocationManager.getInstance(mContext)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                return proxy
            }

            override fun onPostExecute(result: TencentLocationManager) {
                mAMapLocationClient = result
                if (mAMapLocationClient != null) {
                    Log.d(TAG, "requestLocationData...")
                    retry++
                }
            }
        }.execute()
    }

    /**
     * Removing updates and dropping the client means the next startLocation creates a new client
     * and counts a retry.
     */
    private fun stopLocate() {
        if (mAMapLocationClient != null) {
            mAMapLocationClient!!.removeUpdates(mAmapListener)
            mAMapLocationClient = null
        }
    }

    /**
     * Any earlier timer is cancelled first, so at most one watchdog is live; the loop sleeps one
     * second at a time and checks cancellation between sleeps.
     */
    private fun setTimerKiller(seconds: Int) {
        cancelTimerKiller()
        mTimerKiller = object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void): Void? {
                var i = 0
                while (i < seconds && !isCancelled) {
                    SystemClock.sleep(1000)
                    i++
                }

                return null
            }

            // Acts only if the timer ran out uncancelled while a request is still active: with
            // retry 1 it stops and restarts the request, with retry 2 it resets and reports
            // failure directly, since this already runs on the main thread.
            override fun onPostExecute(result: Void?) {
                if (!isCancelled && mIsUpdating.get()) {
                    Log.d(TAG, "LocationManager >> time out!")
                    stopLocate()

                    if (retry < 2) {
                        startLocation()
                    } else {
                        retry = 0
                        drainCallbacks(false)
                    }
                }
            }

            override fun onCancelled() { //do nothing
            }
        }
        Log.d(TAG, "TimeKiller >> start!")
        mTimerKiller!!.execute(null, null)
    }

    @Synchronized
    private fun cancelTimerKiller() {
        if (mTimerKiller != null) {
            mTimerKiller!!.cancel(true)
            Log.d(TAG, "TimeKiller >> canceled!")
        }
    }

    @Synchronized
    private fun disableLocation() {
        mIsUpdating.set(false)
    }

    /**
     * Overwrites fields of the shared LocationInfo in place, so listeners holding that object see
     * the new values; it asserts both objects non-null, and message 0 then hands the success to
     * the main thread.
     */
    private fun updateLocationInfo(amapLocation: TencentLocation?) {
        val location = LocationManager.instance.locationInfo
        Log.i(TAG, "updateLocationInfo: " + location)

        location!!.longitude = amapLocation!!.longitude
        location.latitude = amapLocation.latitude

        val cityCode = amapLocation.cityCode
        location.cityCode = cityCode
        location.cityName = amapLocation.city
        LocationManager.instance.saveLocation()

        Log.i(TAG, "updateLocationInfo: " + location)
        val poiParams = JSONObject()
        try {
            poiParams.put("poiLongitude", "" + amapLocation.longitude)
            poiParams.put("poiLatitude", "" + amapLocation.latitude)
            poiParams.put("gdCityCode", "" + amapLocation.cityCode)
            poiParams.put("gdCityName", "" + amapLocation.city)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        mHandler.sendMessage(mHandler.obtainMessage(0))
    }

    /**
     * Message 0 means success and 1 means failure; updates are stopped again here before the
     * listeners are drained.
     */
    override fun handleMessage(msg: Message): Boolean {
        stopLocate()
        if (msg.what == 0) {
            drainCallbacks(true)
        } else {
            drainCallbacks(false)
        }
        return true
    }

    private val mAmapListener = object : TencentLocationListener {
        // Updates are removed on every callback, so one request yields at most one handled result,
        // and results arriving after the timer is cancelled are ignored.
        override fun onLocationChanged(location: TencentLocation?, error: Int, reason: String) {
            stopLocate()
            if (!isTimerKillerCanceled()) {
                cancelTimerKiller()
                Log.d(TAG, "locate status:${if (location == null) -1 else error}")
                // A fix counts only when latitude and longitude both exceed 0.05, so e.g. (0.0,
                // 0.0) or any negative coordinate is treated as a failure and retried while retry
                // is below 2.
                if (location != null && location.latitude > 0.05 && location.longitude > 0.05) {
                    retry=0
                    Log.d(TAG, "loc: ${location.longitude},${location.latitude}")
                    updateLocationInfo(location)
                } else {
                    if (retry < 2) {
                        startLocation()
                    } else {
                        retry = 0
                        mHandler.sendMessage(mHandler.obtainMessage(1))
                    }
                }
            }
        }

        override fun onStatusUpdate(name: String, status: Int, desc: String) {
        }
    }

    companion object {
        /**
         * 定位广播:
         */
        val LOCATION_BROAD_ACTION = "LocationManager.ACTION_LOCATION"
        private val TAG: String = "AMapLocationManager"
        /**
         * Boolean extra on the broadcast: true after a fix, false after retries run out or the
         * timer expires.
         */
        val LOCATION_BROAD_ACTION_EXTRA_IS_SUCCESS = "LocationManager.ACTION_LOCATION.EXTRA.IS.SUCCESS"
        private var sInstance: AMapLocationManager? = null

        /**
         * Creates the instance on the first call and returns that same instance afterwards.
         */
        fun getInstance(): AMapLocationManager {
            if (null == sInstance) {
                sInstance = AMapLocationManager()
            }
            return sInstance!!
        }
    }
}
