package so.dian.operator.activity;

import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.Result;
import com.javalong.rr.api.RetrofitHelper;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.Map;

import retrofit2.HttpException;
import so.dian.common.utils.ProgressDlgUtils;
import so.dian.framework.activity.BarcodeScannerActivity;
import so.dian.framework.bean.ProductInfo;
import so.dian.framework.config.AppConfig;
import so.dian.framework.module.ModuleManager;
import so.dian.operator.api.ServerApi;

/**
 * Scans a device's QR code for network setup: the code is posted with the shop to
 * 1.0/device/scanCode, then the Wi-Fi test runs with openType 1. This screen stays under the Wi-Fi
 * screens, so the last step puts "cloudId"/"mac" on its intent and sets its result for the opener.
 */
public class ScanActivity extends BarcodeScannerActivity {

    public static final String ROUTE_PATH = "scancode";

    private static final int PICK_TEST_WIFI_REQUEST_CODE = 1;

    private ProgressDlgUtils mDlgUtil;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        mDlgUtil = new ProgressDlgUtils(this);
    }

    @Override
    public void handleResult(Result result) {
        final String code = result.getText();
        final Serializable shopInfo = getIntent().getSerializableExtra("shopInfo");
        Object shopId = shopInfo instanceof Map ? ((Map) shopInfo).get("shopId") : null;
        mDlgUtil.showProgressDialog("请稍候...");
        RetrofitHelper.getInstance().getApi(ServerApi.class)
                .scanCode(shopId == null ? null : String.valueOf(shopId), code, null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<ProductInfo>() {
                    @Override
                    public void accept(ProductInfo productInfo) {
                        mDlgUtil.hideProgressDialog();
                        // Kept on this screen's intent, which the last setup step returns.
                        getIntent().putExtra("code", code);
                        getIntent().putExtra("productInfo", productInfo);
                        ModuleManager.getInstance().getConfigWifiModule().pickTestWifi(PICK_TEST_WIFI_REQUEST_CODE,
                                ScanActivity.this, shopInfo, 1, null, AppConfig.APP_TYPE);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) {
                        // The page is told of the failure: success false, with the HTTP status.
                        mDlgUtil.hideProgressDialog();
                        Intent intent = new Intent();
                        intent.putExtra("success", false);
                        intent.putExtra("code", code);
                        if (e instanceof HttpException) {
                            intent.putExtra("externCode", ((HttpException) e).code());
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
    }
}
