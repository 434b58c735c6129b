/*
 * Lets the user place a shop on a map and enter its name and address, then returns the result to
 * the caller as a PositionOutDO under INTENT_SELECTED_ADDRESS. AddShopPresenter keeps the chosen
 * coordinates in mMovedPos and the looked-up city in cityInfo; this activity reads both on save
 * and gets city updates through updateCityInfo. With an info extra the screen confirms that
 * existing shop, pinned at the passed coordinates; without it, it starts from the device location.
 * Location is requested once the map is set up and again after the permission result.
 */
package so.dian.operator.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.tencentmap.mapsdk.maps.model.LatLng;

import so.dian.framework.PermissionManager;
import so.dian.framework.bean.PositionOutDO;
import so.dian.framework.map.AMapPresenter;
import so.dian.operator.R;
import so.dian.operator.bean.CityInfo;

public class AddShopActivity extends BaseMapActivity implements AMapPresenter.AMapView{

    /**
     * Either a new object or the same object as intentInfo when one was passed, so saving writes
     * into intentInfo.
     */
    private PositionOutDO currentPosition;
    private EditText mNameEt;
    private EditText mAddrEt;
    private EditText mCityEt;
    private Button mSaveBtn;
    private View mLocatingView;
    private PermissionManager mPermissionManager;
    private double mCurLatitude;
    private double mCurLongitude;
    private PositionOutDO intentInfo;
    private TextView tv_action_bar_title;
    public static final String ROUTE_PATH = "add_shop";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shop);
        // Extras must be present. A missing coordinate reads as 0.0, and a missing info means a
        // new shop.
        Bundle bundle = getIntent().getExtras();
        mCurLatitude = bundle.getDouble("latitude");
        mCurLongitude = bundle.getDouble("longitude");
        intentInfo = (PositionOutDO) bundle.getSerializable("info");
        tv_action_bar_title = (TextView) findViewById(R.id.tv_action_bar_title);
        if (intentInfo == null){
            currentPosition = new PositionOutDO();
            tv_action_bar_title.setText("新建门店");
        } else {
            currentPosition = intentInfo;
            tv_action_bar_title.setText("确认门店信息");
        }

        mNameEt = (EditText) findViewById(R.id.et_shop_name);
        mAddrEt = (EditText) findViewById(R.id.et_shop_addr);
        mCityEt = (EditText) findViewById(R.id.et_city);

        mSaveBtn = (Button) findViewById(R.id.btn_shop_save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddressSelected();
            }
        });

        mLocatingView = findViewById(R.id.address_locating_icon);
        mLocatingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AddShopPresenter)mMapPresenter).updateLocationAndMove();
            }
        });

        findViewById(R.id.tv_action_bar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        setupAMap(R.id.map, savedInstanceState);
        final String[] PERMISSTIONS = {
                // 外部存储写入权限
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                // 定位精确位置
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION};
        mPermissionManager = new PermissionManager(this);
        mPermissionManager.checkAndRequestPermission(PERMISSTIONS);

        initViews();
    }

    private void initViews() {
        if (intentInfo != null) {
            mAddrEt.setText(intentInfo.getAddress());
            mNameEt.setText(intentInfo.getName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Runs whatever the grant results are, and onSetUpAMap also calls getLocation, so location
        // can be requested twice.
        getLocation();
    }

    /**
     * With a passed shop the map is pinned to its coordinates; otherwise a fresh fix places the
     * selection at the device position and recenters the map once.
     */
    void getLocation() {
        if (intentInfo != null) {
            // 从列表传过来的就定在所选点
            ((AddShopPresenter)mMapPresenter).setLocation(mCurLatitude, mCurLongitude);
        } else {
            ((AddShopPresenter)mMapPresenter).updateLocation();
        }
    }

    private void onAddressSelected() {
        // Saving does nothing until a location fix or a settled camera move has set mMovedPos.
        if (((AddShopPresenter)mMapPresenter).mMovedPos != null) {
            // Coordinates are written before the name and address checks, so they stay on
            // currentPosition even when a check rejects the save.
            currentPosition.setLongitude(((AddShopPresenter) mMapPresenter).mMovedPos.longitude);
            currentPosition.setLatitude(((AddShopPresenter) mMapPresenter).mMovedPos.latitude);
            String name = mNameEt.getText().toString();
            String addr = mAddrEt.getText().toString();
            if (TextUtils.isEmpty(name)){
                Toast.makeText(this,"请填写门店名称",Toast.LENGTH_SHORT).show();
                return;
            }else if(TextUtils.isEmpty(addr)){
                Toast.makeText(this,"请填写门店地址",Toast.LENGTH_SHORT).show();
                return;
            }
            currentPosition.setName(name);
            currentPosition.setAddress(addr);
            // cityInfo stays null until a city lookup succeeds; until then district and city code
            // keep whatever currentPosition already held.
            CityInfo cityInfo = ((AddShopPresenter) mMapPresenter).getCityInfo();
            if (cityInfo != null) {
                // The district joins the three parts with no separator, e.g. province A, city B
                // and district C give ABC.
                currentPosition.setDistrict(cityInfo.getAddressProvince() + cityInfo.getAddressCity() + cityInfo.getAddressDistrict());
                currentPosition.setCityCode(cityInfo.getCityCode());
            }

            Intent intent = new Intent();
            intent.putExtra("INTENT_SELECTED_ADDRESS", currentPosition);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected AMapPresenter createMapPresenter() {
        // mMapPresenter is cast to AddShopPresenter throughout this class, which holds because
        // this factory returns one.
        return new AddShopPresenter(getActivity(), this);
    }

    @Override
    public void onSetUpAMap() {
        getLocation();
    }

    public void onTagPosChanged(LatLng tagPos, LatLng curPos) {

    }

    /**
     * AddShopPresenter calls this on the main thread after each successful lookup; a null result
     * leaves the field unchanged.
     */
    public void updateCityInfo(CityInfo cityInfo) {
        if (cityInfo != null) {
            mCityEt.setText(cityInfo.getAddressProvince() + cityInfo.getAddressCity() + cityInfo.getAddressDistrict());
        }
    }
}
