/*
 * Serves as the entry point through which other modules open this module's screens. init stores
 * the application context and registers the instance with ModuleManager, and addRouter binds route
 * names to activity classes. Every other method packs its arguments into a Bundle under fixed keys
 * and opens one of those routes. Methods that take a requestCode and an Activity use
 * openFormResult, so the screen answers that activity; the rest use open. The Bundle keys here
 * must match the keys each target activity reads, for example latitude, longitude and info for
 * add_shop.
 */
package so.dian.operator;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.alibaba.fastjson.JSONArray;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

import so.dian.framework.activity.EnvSettingActivity;
import so.dian.framework.module.IOperatorModule;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.module.Router;
import so.dian.operator.activity.AddShopActivity;
import so.dian.operator.activity.AddressMapActivity;
import so.dian.operator.activity.MultiScannerActivity;
import so.dian.operator.activity.PdfActivity;
import so.dian.operator.activity.PickAddressActivity;
import so.dian.operator.activity.PickDateActivity;
import so.dian.operator.activity.ScanActivity;
import so.dian.operator.activity.ScanStockActivity;
import so.dian.operator.activity.SearchShopListActivity;
import so.dian.operator.activity.WifiListActivity;

public class OperatorModule implements IOperatorModule {
    private Context mContext;

    private static OperatorModule sInstance;

    private OperatorModule() {
    }

    /**
     * Creates the instance lazily on the first call; later calls return the same object, so the
     * context set by init is shared by all callers.
     */
    public static OperatorModule getInstance() {
        if (sInstance == null) {
            sInstance = new OperatorModule();
        }
        return sInstance;
    }

    @Override
    public void init(Context context) {
        mContext = context;
        ModuleManager.getInstance().register(this);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void addRouter() {
        Router.sharedRouter().map("location", PickAddressActivity.class);
        Router.sharedRouter().map("location/:searchType", PickAddressActivity.class);
        Router.sharedRouter().map("search_shop", SearchShopListActivity.class);
        Router.sharedRouter().map("add_shop", AddShopActivity.class);
        Router.sharedRouter().map("set_env", EnvSettingActivity.class);
        Router.sharedRouter().map("scancode", ScanActivity.class);
        Router.sharedRouter().map("stock_scan", ScanStockActivity.class);
        Router.sharedRouter().map("pick_date", PickDateActivity.class);
        Router.sharedRouter().map("pickwifi", WifiListActivity.class);
        Router.sharedRouter().map("map_address", AddressMapActivity.class);
        Router.sharedRouter().map("multi_scanner", MultiScannerActivity.class);
        Router.sharedRouter().map("pdf_", PdfActivity.class);
    }

    @Override
    public void pickAddress(String searchType, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putString("keyword", searchType);
        Router.sharedRouter().openFormResult("location", bundle, requestCode, activity);
    }

    @Override
    public void searchShop(double latitude, double longitude, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        Router.sharedRouter().openFormResult("search_shop", bundle, requestCode, activity);
    }

    @Override
    public void addShop(double latitude, double longitude, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        Router.sharedRouter().openFormResult("add_shop", bundle, requestCode, activity);
    }

    @Override
    public void addShop(Serializable info, double latitude, double longitude, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        bundle.putSerializable("info", info);
        Router.sharedRouter().openFormResult("add_shop", bundle, requestCode, activity);
    }

    @Override
    public void openEnvSetting(int requestCode, Activity activity) {
        // A null bundle is passed because the settings screen is opened with no arguments.
        Router.sharedRouter().openFormResult("set_env", null, requestCode, activity);
    }

    @Override
    public void scanCode(int requestCode, Activity activity, Serializable shopInfo) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("shopInfo", shopInfo);
        Router.sharedRouter().openFormResult("scancode", bundle, requestCode, activity);
    }

    @Override
    public void scanStockCode(int requestCode, @NotNull Activity activity, @NotNull Serializable shopInfo, int productCount) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", shopInfo);
        bundle.putInt("max", productCount);
        Router.sharedRouter().openFormResult("stock_scan", bundle, requestCode, activity);
    }

    @Override
    public void openAddress(String name, String address, double latitude, double longitude) {
        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        bundle.putString("address", address);
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        Router.sharedRouter().open("map_address", bundle);
    }

    @Override
    public void openAddressList(JSONArray addressList) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("addressList", addressList);
        Router.sharedRouter().open("map_address", bundle);
    }

    @Override
    public void wifiList() {
        Router.sharedRouter().open("pickwifi");
    }

    @Override
    public void pickWifi(Activity activity, int requestCode, boolean pickRule) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFilter", pickRule);
        Router.sharedRouter().openFormResult("pickwifi", bundle, requestCode, activity);
    }

    @Override
    public void pickTime(boolean enableDate, boolean enableTime, String selectedTime, int requestCode, Activity activity) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("enableDate", enableDate);
        bundle.putBoolean("enableTime", enableTime);
        bundle.putString("selectedTime", selectedTime);
        Router.sharedRouter().openFormResult("pick_date", bundle, requestCode, activity);

    }

    @Override
    public void multiScanCode(int requestCode, Activity activity) {
        Router.sharedRouter().openFormResult("multi_scanner", null, requestCode, activity);
    }

    @Override
    public void openPdf(Context context, @NotNull String pdfUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("pdfUrl", pdfUrl);
        Router.sharedRouter().open("pdf_", bundle);
    }

}
