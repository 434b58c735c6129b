/*
 * Lists nearby Wi-Fi networks so the user can pick one, and returns the chosen ScanResult to the
 * caller. init runs when pickWifiPermission() returns true on resume, and always after a
 * permission result. It turns Wi-Fi on, starts a scan, shows results already available and
 * registers a receiver. On each matching broadcast the receiver refills the shared mScanResult
 * list, merging duplicate SSIDs, and the adapter displays that same list. Tapping a row returns
 * its ScanResult, plus the lowest frequency for its SSID when the caller asked for it.
 */
package so.dian.operator.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import so.dian.common.utils.ListUtils;
import so.dian.framework.PermissionManager;
import so.dian.framework.activity.BaseActivity;
import so.dian.framework.adapter.BaseAdapter;
import so.dian.operator.R;

public class WifiListActivity extends BaseActivity {
    public static final String ROUTE_PATH = "pickwifi";
    private WifiManager mWifiManager;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * The adapter is built around this list, and the receiver clears and refills it in place
     * instead of replacing it.
     */
    private List<ScanResult> mScanResult;
    private PermissionManager mPermissionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_list);
        mPermissionManager = new PermissionManager(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with wifiRegister in init; the null check in wifiUnregister makes this a no-op
        // when init never ran.
        wifiUnregister();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // init runs whatever the grant results are, so it also runs after a refusal.
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // init can run on every resume; each run rebuilds the list and adapter, and wifiRegister
        // swaps out the earlier receiver.
        if (mPermissionManager.pickWifiPermission()) {
            init();
        }
    }

    private void init() {

        mWifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        openWifi();


        // A fresh list and adapter on each run, so the receiver registered below always fills the
        // list this adapter shows.
        mScanResult = new ArrayList<ScanResult>();
        mAdapter = new MyAdapter(this, mScanResult);

        mListView = (ListView) findViewById(R.id.lv_wifi);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps whose item is null do nothing and leave the screen open.
                ScanResult scanResult = (ScanResult) mAdapter.getItem(position);
                if (scanResult != null) {
                    Log.i("wifi", "Wifi: " + scanResult.SSID);

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("wifi", scanResult);
                    // The minimum frequency is added only when the caller set "isFilter".
                    boolean isFilter = getIntent().getBooleanExtra("isFilter", false);
                    if (isFilter) {
                        int minFrequency = getMinFrequency(scanResult.SSID);
                        bundle.putInt("minFrequency", minFrequency);
                    }
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });


        // startScan returns before the scan ends; results WifiManager already holds are shown now,
        // and later ones arrive through the receiver.
        mWifiManager.startScan();
        if (mWifiManager.getScanResults() != null) {
            // This first fill adds raw results, so duplicate SSIDs stay until the first broadcast
            // reaches the receiver.
            mScanResult.addAll(getFilterList(mWifiManager.getScanResults()));
            mAdapter.notifyDataSetChanged();
        }

        if (ListUtils.isEmpty(mScanResult)) {
            Log.i("wifi", "scan result empty!");
        }

        wifiRegister();

    }

    /**
     * Walks WifiManager's current results, not mScanResult, and keeps the lowest frequency among
     * entries with this SSID, with 0 meaning none found yet. Entries at 5180 and 2412 give 2412,
     * and no match gives 0.
     */
    private int getMinFrequency(String ssid) {
        int minFrequency = 0;
        if (mScanResult != null) {
            for (ScanResult result : mWifiManager.getScanResults()) {
                if (result.SSID.equals(ssid)) {
                    if (minFrequency == 0) {
                        minFrequency = result.frequency;
                    } else {
                        minFrequency = Math.min(minFrequency, result.frequency);
                    }
                }
            }
        }
        return minFrequency;
    }

    /**
     * Returns its input unchanged, so every scan result is kept.
     */
    private Collection<? extends ScanResult> getFilterList(List<ScanResult> scanResults) {
        return scanResults;
    }


    /**
     * Binds each row to the SSID, the absolute signal level as text and a bar icon chosen from
     * that level.
     */
    public class MyAdapter extends BaseAdapter<ScanResult> {

        public MyAdapter(Context context, List<ScanResult> list) {
            super(context, list);
        }

        @Override
        protected void onBindViewHolder(BaseViewHolder baseViewHolder, int pos) {
            ViewHolder holder = (ViewHolder) baseViewHolder;
            ScanResult scanResult = (ScanResult) getItem(pos);
            if (scanResult != null) {
                holder.textView.setText(scanResult.SSID);
                // Shows the absolute value of the level. For example, -72 shows "72" with the
                // 2-bar icon, above 80 gets the 1-bar icon and 40 or below the 4-bar icon.
                holder.signalStrenth.setText(String.valueOf(Math.abs(scanResult.level)));
                if (Math.abs(scanResult.level) > 90) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.mipmap.signal_wifi_1_bar));
                } else if (Math.abs(scanResult.level) > 80) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.mipmap.signal_wifi_1_bar));
                } else if (Math.abs(scanResult.level) > 60) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.mipmap.signal_wifi_2_bar));
                } else if (Math.abs(scanResult.level) > 40) {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.mipmap.signal_wifi_3_bar));
                } else {
                    holder.imageView.setImageDrawable(getResources().getDrawable(R.mipmap.signal_wifi_4_bar));
                }
            }
        }

        @Override
        protected BaseViewHolder onCreateViewHolder(int pos, ViewGroup group) {
            return new ViewHolder(getMInflater().inflate(R.layout.list_item_wifi, null));
        }


        /**
         * Looks up the three row views once for each inflated row.
         */
        private class ViewHolder extends BaseViewHolder {
            TextView textView;
            TextView signalStrenth;
            ImageView imageView;

            public ViewHolder(View v) {
                super(v);
                textView = (TextView) v.findViewById(R.id.textView);
                signalStrenth = (TextView) v.findViewById(R.id.signal_strenth);
                imageView = (ImageView) v.findViewById(R.id.imageView);
            }
        }
    }

    /**
     * Asks to enable Wi-Fi only when it is off; init starts the scan right after either way.
     */
    private void openWifi() {
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    private void wifiRegister() {
        // Drop a receiver left from an earlier init() before registering a new one
        wifiUnregister();
        IntentFilter mFilter = new IntentFilter();
        // Any of these five actions causes a full rebuild of the list in the receiver, not only
        // new scan results.
        mFilter.addAction(WifiManager.ACTION_PICK_WIFI_NETWORK);
        mFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        mWifiReceiver = new WifiReceiver();
        registerReceiver(mWifiReceiver, mFilter);

    }

    private void wifiUnregister() {
        if (mWifiReceiver != null) {
            unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
    }

    private WifiReceiver mWifiReceiver;

    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("WifiReceiver", action);

            // The list is emptied on every broadcast and then refilled from WifiManager's current
            // results.
            mScanResult.clear();
            if (mWifiManager.getScanResults() != null) {
                List<ScanResult> list = new ArrayList<ScanResult>();
                list.addAll(getFilterList(mWifiManager.getScanResults()));


                // Keep one entry per SSID with its strongest level
                for (int i = 0; i < list.size(); i++) {
                    ScanResult scanResult = list.get(i);
                    boolean find = false;
                    // A repeated SSID raises the kept entry's level in place, so the first
                    // ScanResult seen for an SSID stays and carries the strongest level. Levels
                    // -70 then -50 for one SSID leave a single entry at -50.
                    for (int j = 0; j < mScanResult.size(); j++) {
                        ScanResult result = mScanResult.get(j);
                        if (scanResult.SSID.equals(result.SSID)) {
                            find = true;
                            if (scanResult.level > result.level) {
                                result.level = scanResult.level;
                            }
                        }
                    }
                    if (!find) {
                        mScanResult.add(scanResult);
                    }
                }
            }

            // Runs even when getScanResults returned null, in which case the emptied list is
            // shown.
            mAdapter.notifyDataSetChanged();

            // The supplicant state is only logged; it does not change the list or the result.
            if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
                WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
                SupplicantState state = wifiInfo.getSupplicantState();

                if (state == SupplicantState.COMPLETED) {
                    Log.i("WifiReceiver", "(验证成功)");
                }
                // A missing extra reads as -1.
                int wifiError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (wifiError == WifiManager.ERROR_AUTHENTICATING) {// 密码验证错误
                    Log.i("WifiReceiver", "(验证失败)");
                }
            }

        }
    }

}
