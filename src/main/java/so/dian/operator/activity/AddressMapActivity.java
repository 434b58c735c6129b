/*
 * Shows places on a map through AddressMapPresenter. It shows either one selected place built from
 * the name, address and coordinate extras, or one mark per entry of an addressList extra, and the
 * list takes precedence. Missing coordinates are read as -1, and only then is the device location
 * requested after the permission result. The locating button requests it at any time.
 */
package so.dian.operator.activity;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import so.dian.framework.PermissionManager;
import so.dian.framework.map.AMapPresenter;
import so.dian.framework.view.XDToolbar;
import so.dian.operator.R;

public class AddressMapActivity extends BaseMapActivity implements AMapPresenter.AMapView {
    private static final String TAG = "AddressMapActivity";

    private String mSelectedName;
    private String mSelectedAddress;
    private double mSelectedLatitude;
    private double mSelectedLongitude;

    private XDToolbar mToolbar;
    private View mLocatingView;
    private PermissionManager mPermissionManager;
    private JSONArray addressList;
    public static final String ROUTE_PATH = "map_address";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras must be present. A passed coordinate of exactly -1 cannot be told apart from a
        // missing one.
        Bundle bundle = getIntent().getExtras();
        addressList = (JSONArray) bundle.getSerializable("addressList");
        mSelectedName = bundle.getString("name");
        mSelectedAddress = bundle.getString("address");
        mSelectedLatitude = bundle.getDouble("latitude", -1);
        mSelectedLongitude = bundle.getDouble("longitude", -1);
        setContentView(R.layout.activity_address_map);
        setupAMap(R.id.map, savedInstanceState);
        initView();
        final String[] PERMISSTIONS = {
                // 外部存储写入权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                // 定位精确位置
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        mPermissionManager = new PermissionManager(this);
        mPermissionManager.checkAndRequestPermission(PERMISSTIONS);
    }

    @Override
    protected AMapPresenter createMapPresenter() {
        return new AddressMapPresenter(getActivity(), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For example, openAddressList passes no coordinates, so both read -1 and the user is
        // located. A single place opened with coordinates keeps the map on that place.
        if(mSelectedLatitude == -1 || mSelectedLongitude == -1){
            // 未传入坐标时才重新定位
            getLocation();
        }
    }

    /**
     * Must run after setContentView, because it looks up the toolbar and the locating icon in that
     * layout.
     */
    void initView() {
        mToolbar = (XDToolbar) findViewById(R.id.tool_bar);
        mToolbar.setNavigationIcon(R.mipmap.black_back);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mLocatingView = findViewById(R.id.address_locating_icon);
        mLocatingView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getLocation();
            }
        });
    }

    /**
     * Also bound to the locating button, so the user can relocate even when coordinates were
     * passed.
     */
    void getLocation() {
        ((AddressMapPresenter) mMapPresenter).updateLocation();
    }

    public void onSetUpAMap() {
        // Without a list, the single selection is placed even when its coordinates are the -1
        // defaults.
        if(addressList == null){
            ((AddressMapPresenter) mMapPresenter).updateSelection(mSelectedLatitude, mSelectedLongitude, mSelectedName, mSelectedAddress);
        } else {
            // An empty list adds no marks. Each entry is read by the keys name, address, latitude
            // and longitude, and the coordinates are parsed from strings.
            for(int i = 0;i < addressList.size();i ++){
                JSONObject address = addressList.getJSONObject(i);
                String name = address.getString("name");
                String addr = address.getString("address");
                double latitude;
                // If either coordinate is missing or fails to parse, the mark is placed at latitude 30.0,
                // longitude 120.0. Longitude keeps 120.0 because its assignment never completes.
                double longitude = 120.0;
                try{
                    latitude = Double.parseDouble(address.getString("latitude"));
                    longitude = Double.parseDouble(address.getString("longitude"));
                }catch (NumberFormatException | NullPointerException e){
                    latitude = 30.0;
                }
                ((AddressMapPresenter) mMapPresenter).addAddressMark(latitude,longitude,name,addr);
            }
        }
    }

    /**
     * This screen takes no action when the tag position changes.
     */
    @Override
    public void onTagPosChanged(LatLng tagPos, LatLng curPos) {

    }
}
