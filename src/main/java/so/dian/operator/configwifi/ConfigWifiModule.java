/*
 * A lazily created singleton that opens the Wi-Fi test, reconnect and four-step Wi-Fi
 * configuration screens. init stores a context and registers the instance with ModuleManager.
 * addRouter maps each route path to its activity class on the shared Router. Each open method
 * packs its arguments into a new Bundle under fixed string keys and opens the matching route
 * through that same Router. The keys must match the names the target activities read back.
 */
package so.dian.operator.configwifi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;

import so.dian.framework.module.IConfigWifiModule;
import so.dian.framework.module.ModuleManager;
import so.dian.framework.module.Router;

public class ConfigWifiModule implements IConfigWifiModule {
   private Context mContext;
   /**
    * Created on the first getInstance call and then reused; the check-then-create is
    * unsynchronized, so it assumes calls come from a single thread.
    */
   private static ConfigWifiModule sInstance = null;

   private ConfigWifiModule() {

   }

   public static ConfigWifiModule getInstance() {
      if (sInstance == null) {
         sInstance = new ConfigWifiModule();
      }
      return sInstance;
   }

   /**
    * getContext returns null until this runs; each call replaces the stored context and registers
    * the same instance again.
    */
   public void init(Context context) {
      mContext = context;
      ModuleManager.getInstance().register(this);
   }

   public Context getContext() {
      return mContext;
   }

   /**
    * Maps seven route paths: the test, pick and reconnect screens plus the four configuration
    * steps. These are the same ROUTE_PATH constants the open methods below pass to the Router.
    */
   public void addRouter() {
      Router.sharedRouter().map(WifiTestActivity.ROUTE_PATH, WifiTestActivity.class);
      Router.sharedRouter().map(PickTestWifiActivity.ROUTE_PATH, PickTestWifiActivity.class);
      Router.sharedRouter().map(ReconnWifiActivity.ROUTE_PATH, ReconnWifiActivity.class);
      Router.sharedRouter().map(ConfigWifiStep1Activity.ROUTE_PATH, ConfigWifiStep1Activity.class);
      Router.sharedRouter().map(ConfigWifiStep2Activity.ROUTE_PATH, ConfigWifiStep2Activity.class);
      Router.sharedRouter().map(ConfigWifiStep3Activity.ROUTE_PATH, ConfigWifiStep3Activity.class);
      Router.sharedRouter().map(ConfigWifiStep4Activity.ROUTE_PATH, ConfigWifiStep4Activity.class);
   }

   @Override
   public void pickTestWifi(int requestCode, Activity activity, Serializable shopInfo, int openType, Serializable param, int appType) {
      Bundle bundle = new Bundle();
      bundle.putSerializable("shopInfo", shopInfo);
      bundle.putInt("openType", openType);
      bundle.putInt("appType", appType);
      bundle.putSerializable("param", param);
      Router.sharedRouter().openFormResult(PickTestWifiActivity.ROUTE_PATH, bundle, requestCode, activity);
   }

   @Override
   public void openWifiTest(Parcelable selectWifi, int minFrequency, String pwd, Serializable shopInfo, int openType, Serializable param) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("selectWifi", selectWifi);
      bundle.putInt("minFrequency", minFrequency);
      bundle.putString("pwd", pwd);
      bundle.putSerializable("shopInfo", shopInfo);
      bundle.putInt("openType", openType);
      bundle.putSerializable("param", param);
      Router.sharedRouter().open(WifiTestActivity.ROUTE_PATH, bundle);
   }

   @Override
   public void reconnWifi(Parcelable selectWifi, int minFrequency, String pwd, Serializable shopInfo, int openType, Serializable param) {
      Bundle bundle = new Bundle();
      bundle.putParcelable("selectWifi", selectWifi);
      bundle.putInt("minFrequency", minFrequency);
      bundle.putString("pwd", pwd);
      bundle.putSerializable("shopInfo", shopInfo);
      bundle.putInt("openType", openType);
      bundle.putSerializable("param", param);
      Router.sharedRouter().open(ReconnWifiActivity.ROUTE_PATH, bundle);
   }

   @Override
   public void configWifiStep1(String ssid, String pwd, Serializable shopInfo) {
      Bundle bundle = new Bundle();
      bundle.putString("ssid", ssid);
      bundle.putString("pwd", pwd);
      bundle.putSerializable("shopInfo", shopInfo);
      Router.sharedRouter().open(ConfigWifiStep1Activity.ROUTE_PATH, bundle);
   }

   @Override
   public void configWifiStep2(String ssid, String pwd, String newToken, String tuyaToken, Serializable shopInfo) {
      Bundle bundle = new Bundle();
      bundle.putString("ssid", ssid);
      bundle.putString("pwd", pwd);
      bundle.putString("newToken", newToken);
      bundle.putString("tuyaToken", tuyaToken);
      bundle.putSerializable("shopInfo", shopInfo);
      Router.sharedRouter().open(ConfigWifiStep2Activity.ROUTE_PATH, bundle);
   }

   @Override
   public void configWifiStep3(String ssid, String pwd, String newToken, String tuyaToken, Serializable shopInfo) {
      Bundle bundle = new Bundle();
      bundle.putString("ssid", ssid);
      bundle.putString("pwd", pwd);
      bundle.putString("newToken", newToken);
      bundle.putString("tuyaToken", tuyaToken);
      bundle.putSerializable("shopInfo", shopInfo);
      Router.sharedRouter().open(ConfigWifiStep3Activity.ROUTE_PATH, bundle);
   }

   @Override
   public void configWifiStep4(int startConfigType, String token, Serializable shopInfo) {
      Bundle bundle = new Bundle();
      bundle.putInt("startConfigType", startConfigType);
      bundle.putString("token", token);
      bundle.putSerializable("shopInfo", shopInfo);
      Router.sharedRouter().open(ConfigWifiStep4Activity.ROUTE_PATH, bundle);
   }
}
