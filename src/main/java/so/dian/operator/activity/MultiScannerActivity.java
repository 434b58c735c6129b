/*
 * Scans a QR code or a barcode with the camera, or takes a typed device number from a dialog, and
 * hands the text back to the caller as an activity result before closing. The bottom option rows
 * switch which formats the scanner decodes and set selectType, which is returned next to the
 * scanned text: 1 for QR, 2 for barcode, -1 for typed input. The camera runs from onResume, once
 * camera permission is granted, until onPause. While the input dialog is open, isInputing keeps
 * these lifecycle callbacks from starting or stopping the camera; the dialog's own buttons decide
 * what happens next.
 */
package so.dian.operator.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import so.dian.framework.activity.ToolbarActivity;
import so.dian.framework.view.IconTextView;
import so.dian.operator.R;

/**
 * 多种扫码方式的activity
 */
public class MultiScannerActivity extends ToolbarActivity implements View.OnClickListener {

    public static final String ROUTE_PATH = "multi_scanner";

    /**
     * Camera preview that decodes codes; its result handler and first format list are set in
     * onCreate, and onClick changes the formats later.
     */
    protected ZXingScannerView scannerView;

    protected IconTextView icQcode;
    protected TextView tvQcode;
    protected LinearLayout llQcode;

    protected IconTextView icBar;
    protected TextView tvBar;
    protected LinearLayout llBar;

    protected IconTextView icLight;
    protected TextView tvLight;
    protected LinearLayout llLight;

    protected IconTextView icInput;
    protected TextView tvInput;
    protected LinearLayout llInput;

    // 是否开启闪光灯
    private boolean isOpenLight = false;
    // 是否弹出dialog编辑
    private boolean isInputing = false;
    // 扫描的类型 1：二维码，2：条形码
    private int selectType = 1;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_scanner);
        setToolbar(R.id.tool_bar);
        handler = new Handler();
        initView();
        // The first decoded result ends the screen. The type sent back is whatever selectType
        // holds at that moment, so a scan in QR mode returns 1 and a scan in barcode mode returns
        // 2.
        scannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
            @Override
            public void handleResult(Result rawResult) {
                returnBack(rawResult.getText().toString(), selectType);
            }
        });
        // 每次进来的时候默认是二维码，所以设置格式为二维码
        List<BarcodeFormat> list = new ArrayList<>();
        list.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog path has already stopped the camera, so resuming while it is open (for
        // example after the screen turns off and on) must not start the preview behind the dialog.
        if (!isInputing) {
            // The camera starts only if permission is granted; on denial the preview stays off and
            // no message is shown.
            new RxPermissions(this).request(Manifest.permission.CAMERA).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean aBoolean) throws Exception {
                    if (aBoolean) {
                        startCamera();
                    }
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!isInputing) {
            stopCamera();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ll_qcode) {
            // QR mode: sets type 1, highlights the QR option, dims the barcode option and limits
            // decoding to QR_CODE.
            selectType = 1;
            selectText(icQcode, tvQcode);
            unSelectText(icBar, tvBar);
            List<BarcodeFormat> list = new ArrayList<>();
            list.add(BarcodeFormat.QR_CODE);
            scannerView.setFormats(list);
        } else if (view.getId() == R.id.ll_bar) {
            // Barcode mode decodes only CODE_128 and UPC_E; other linear formats such as EAN_13
            // are not recognised while it is selected.
            selectType = 2;
            selectText(icBar, tvBar);
            unSelectText(icQcode, tvQcode);
            List<BarcodeFormat> list = new ArrayList<>();
            list.add(BarcodeFormat.CODE_128);
            list.add(BarcodeFormat.UPC_E);
            scannerView.setFormats(list);
        } else if (view.getId() == R.id.ll_light) { //打开或者关闭闪光灯
            // isOpenLight drives only the highlight colours, while the next statement flips the
            // flash from the view's own current state; each tap flips both once.
            if (!isOpenLight) {
                isOpenLight = true;
                selectText(tvLight, icLight);
            } else {
                isOpenLight = false;
                unSelectText(tvLight, icLight);
            }
            scannerView.setFlash(scannerView.getFlash() ? false : true);
        } else if (view.getId() == R.id.ll_input) { //输入设备号
            // The camera stops before the dialog opens, and isInputing is set just after show(),
            // so pausing or resuming while the dialog is up leaves the camera off.
            stopCamera();
            final View container = LayoutInflater.from(this).inflate(R.layout.dialog_edit, null);
            new AlertDialog.Builder(this).setTitle("输入设备底座条形码").setView(container).setCancelable(false)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirm returns the typed text as it stands, including an empty
                            // string, with type -1, and closes the screen.
                            EditText et = (EditText) container.findViewById(R.id.etContent);
                            String deviceNo = et.getText().toString();
                            returnBack(deviceNo, -1);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancel clears the flag and restarts the camera in whichever mode was
                    // selected before, since the format list was not touched.
                    isInputing = false;
                    startCamera();
                }
            }).create().show();
            isInputing = true;
        }
    }

    /**
     * 停止照相机
     */
    private void stopCamera() {
        scannerView.stopCamera();
    }

    /**
     * 开启照相机
     */
    private void startCamera() {
        scannerView.startCamera();
    }

    /**
     * 返回来的数据
     *
     * @param deviceNo
     */
    private void returnBack(String deviceNo, int type) {
        // Result contract: "code" holds the text and "type" holds 1, 2 or -1, always with
        // RESULT_OK; finish() closes the screen right after setting it.
        Intent intent = new Intent();
        intent.putExtra("code", deviceNo);
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Binds the views and makes this activity the click listener of all four option rows; onCreate
     * needs scannerView from here before setting its handler and formats.
     */
    private void initView() {
        scannerView = (ZXingScannerView) findViewById(R.id.scannerView);
        icQcode = (IconTextView) findViewById(R.id.ic_qcode);
        tvQcode = (TextView) findViewById(R.id.tv_qcode);
        llQcode = (LinearLayout) findViewById(R.id.ll_qcode);
        llQcode.setOnClickListener(this);

        icBar = (IconTextView) findViewById(R.id.ic_bar);
        tvBar = (TextView) findViewById(R.id.tv_bar);
        llBar = (LinearLayout) findViewById(R.id.ll_bar);
        llBar.setOnClickListener(this);

        icLight = (IconTextView) findViewById(R.id.ic_light);
        tvLight = (TextView) findViewById(R.id.tv_light);
        llLight = (LinearLayout) findViewById(R.id.ll_light);
        llLight.setOnClickListener(this);

        icInput = (IconTextView) findViewById(R.id.ic_input);
        tvInput = (TextView) findViewById(R.id.tv_input);
        llInput = (LinearLayout) findViewById(R.id.ll_input);
        llInput.setOnClickListener(this);

    }

    /**
     * Both views get the same highlight colour, so the order of the two arguments does not matter.
     */
    private void selectText(TextView tv1, TextView tv2) {
        tv1.setTextColor(Color.parseColor("#F8E81C"));
        tv2.setTextColor(Color.parseColor("#F8E81C"));
    }

    private void unSelectText(TextView tv1, TextView tv2) {
        tv1.setTextColor(Color.WHITE);
        tv2.setTextColor(Color.WHITE);
    }
}
