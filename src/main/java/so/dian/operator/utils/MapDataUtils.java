/*
 * Animates a map marker and the camera from a current coordinate to a target in small steps on a
 * background thread. initData computes per-step increments and starts the worker loop. The loop
 * advances the position, clamps each axis at the target, moves the marker and camera, and raises a
 * flag. isMoveCallBack reads and clears that flag, and getIsRunning reports whether the loop is
 * still stepping.
 */
package so.dian.operator.utils;

import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

public class MapDataUtils {

    private TencentMap aMap;

    private Marker tagMarker;

    private double tagLongitude;
    private double tagLatitude;
    private double newLongitude;
    private double newLatitude;
    private double vLongitude;
    private double vLatitude;


    private static final long MOVE_TIME = 500;
    private static final long SLEEP_TIME = 1;

    private boolean isRunning = false;

    private boolean isMoveCallBack = false;


    public MapDataUtils(Marker tagMarker, TencentMap aMap) {
        this.tagMarker = tagMarker;
        this.aMap = aMap;
    }


    public void initData(double nowLongitude, double nowLatitude, double tagLongitude, double tagLatitude) {
        this.tagLongitude = tagLongitude;
        this.tagLatitude = tagLatitude;
        double sLongitude = tagLongitude - nowLongitude;
        double sLatitude = tagLatitude - nowLatitude;
        // Zero distance returns before any thread starts, so isRunning keeps whatever value it
        // had.
        if (sLongitude == 0 && sLatitude == 0) {
            return;
        }
        // Splits the distance into MOVE_TIME steps of SLEEP_TIME ms each: a longitude gap of 0.005
        // gives a step of 0.005 / 500 * 1 = 0.00001, so about 500 steps.
        vLongitude = sLongitude / MOVE_TIME * SLEEP_TIME;
        vLatitude = sLatitude / MOVE_TIME * SLEEP_TIME;
        newLongitude = nowLongitude;
        newLatitude = nowLatitude;
        startMove();
    }


    public boolean getIsRunning() {
        return isRunning;
    }

    /**
     * Reports whether the loop moved the camera since the last call and clears the flag, so it
     * returns true only once after each update.
     */
    public boolean isMoveCallBack() {
        if (isMoveCallBack) {
            isMoveCallBack = false;
            return true;
        }
        return isMoveCallBack;
    }

    private void startMove() {
        isRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning) {
                    newLongitude += vLongitude;
                    newLatitude += vLatitude;
                    // An axis stops when it reaches or passes the target in its direction of
                    // travel. A zero-velocity axis never matches here, so the loop ends when the
                    // other axis arrives.
                    if ((vLongitude < 0 && newLongitude <= tagLongitude ||
                            vLongitude > 0 && newLongitude >= tagLongitude)) {
                        newLongitude = tagLongitude;
                        isRunning = false;
                    }
                    if ((vLatitude < 0 && newLatitude <= tagLatitude ||
                            vLatitude > 0 && newLatitude >= tagLatitude)) {
                        newLatitude = tagLatitude;
                        isRunning = false;
                    }
                    LatLng latLng = new LatLng(newLatitude, newLongitude);
                    if (tagMarker != null) {
                        tagMarker.setPosition(latLng);
                    }
                    isMoveCallBack = true;
                    aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
                    try {
                        Thread.sleep(SLEEP_TIME);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interrupt stops the animation wherever the marker currently is.
                        isRunning = false;
                    }
                }
            }
        }).start();
    }

}
