/*
 * Drives the web page's location, address-picking, shop-search, add-shop and address-map features
 * end to end under Robolectric. A local server is seeded with three places and answers the address
 * endpoints. A web activity calls the bridge methods getLocation, getAddress and map, and the
 * answer comes back in the AtomicReference that Shell.call returns. Each activity such a call
 * starts is built by hand from the intent it leaves behind. back() then hands a finished screen's
 * result to its starter, innermost screen first. start() puts the device at A with location
 * permission granted before each test, and stop() clears the thread's crash handler and stops the
 * server.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory;
import com.tencent.tencentmap.mapsdk.maps.MapView;
import com.tencent.tencentmap.mapsdk.maps.TencentMap;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import server.AddressEndpoints;
import server.AddressEndpoints.Place;
import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.bean.PositionOutDO;
import so.dian.framework.map.MapModule;
import so.dian.framework.map.location.LocationInfo;
import so.dian.framework.map.util.MapNavigationUtil;
import so.dian.framework.recyclerview.RefreshLoadMoreLayout;
import so.dian.operator.activity.AddShopActivity;
import so.dian.operator.activity.AddressMapActivity;
import so.dian.operator.activity.PickAddressActivity;
import so.dian.operator.activity.SearchShopListActivity;

/** Issue 5: the page's location, address picking, shop search, adding a shop, the address map. */
@RunWith(RobolectricTestRunner.class)
public class LocationAndMapsTest {
    // Two places about 8 km apart, each with shops near it.
    static final LatLng A = new LatLng(30.2741, 120.1551), B = new LatLng(30.2900, 120.0700);
    /**
     * The shops near A and the one near B. The last four values reappear in the app: for B_STAR,
     * its three region parts joined make the shop screen's city text "浙江省杭州市余杭区", and its code is
     * what a save at B carries as the city code.
     */
    static final Place A_STAR = new Place("星巴克(文三路店)", "文三路 1 号", 30.2755, 120.1560, "浙江省", "杭州市", "西湖区", "330106");
    static final Place A_MART = new Place("全家(文三路店)", "文三路 9 号", 30.2730, 120.1540, "浙江省", "杭州市", "西湖区", "330106");
    static final Place B_STAR = new Place("星巴克(西溪店)", "西溪路 5 号", 30.2905, 120.0710, "浙江省", "杭州市", "余杭区", "330110");

    /**
     * Fine and coarse location together, granted in start() and denied or granted again by the
     * failure test.
     */
    static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * The Robolectric application, whose shadow grants permissions, hands out the location service
     * and records activities started outside an activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private WebActivity web;

    @Before
    public void start() throws Exception {
        // The location SDK's 15 s timeouts wait with SystemClock.sleep, which Robolectric passes at
        // once: they are left unrun, as when a fix comes in time.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        server = Shell.startServer();
        // The list places(server) returns is what the address endpoint searches, so later adds and
        // the clear in the load-more test change its answers.
        AddressEndpoints.places(server).addAll(Arrays.asList(A_STAR, A_MART, B_STAR));
        web = Shell.openWeb("http://127.0.0.1/a/channel/");
        // With permission already held, getLocation answers without a prompt; only the refusal
        // test makes the page ask.
        shadowOf(app).grantPermissions(LOCATION);
        deviceAt(A);
    }

    @After
    public void stop() {
        // The city-lookup test installs a handler on this thread; clearing it keeps a later test's
        // crash from landing in that test's AtomicReference.
        Thread.currentThread().setUncaughtExceptionHandler(null);
        server.stop();
    }

    @Test
    public void getLocationAnswersEachPositionAndKeepsTheLast() throws Exception {
        // The position is answered as "lat,lng" text. B's 30.2900,120.0700 comes back as
        // "30.29,120.07" because the doubles print without trailing zeros.
        assertEquals("30.2741,120.1551", data(Shell.call(web, "getLocation", "{}")));
        deviceAt(B);
        assertEquals("30.29,120.07", data(Shell.call(web, "getLocation", "{}")));

        // Initialising the map module again reloads the stored position, so the next check only
        // passes if B, the last fix and not the first, was kept.
        MapModule.getInstance().init(app); // as the app's next start does
        LocationInfo kept = so.dian.framework.map.location.LocationManager.getInstance().getLocationInfo();
        assertEquals(B, new LatLng(kept.getLatitude(), kept.getLongitude()));
    }

    @Test
    public void getLocationFailsWhenRefusedOrWithoutAFix() throws Exception {
        // The exact JSON text of both failures, so its key order counts too.
        String failed = "{\"data\":\"定位失败\",\"success\":false}";
        // With permission denied, the bridge call starts a permission request and gives no answer
        // until it is replied to.
        shadowOf(app).denyPermissions(LOCATION);
        AtomicReference<String> refused = Shell.call(web, "getLocation", "{}");
        // Every requested name is refused, and only then does the failure answer arrive.
        answerPermissions(web, PackageManager.PERMISSION_DENIED);
        assertEquals(failed, Shell.await(refused::get));

        shadowOf(app).grantPermissions(LOCATION);
        // Permission is back, but with the GPS provider off no fix comes, which must give the same
        // failure.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(failed, Shell.await(Shell.call(web, "getLocation", "{}")::get));
    }

    @Test
    public void getAddressListsShopsNearTheMapCentreAndAnswersTheConfirmedOne() throws Exception {
        data(Shell.call(web, "getLocation", "{}")); // the page's position, kept for the picker
        // The keyword travels to the picker. Around A only A_STAR's name contains it, so A_MART is
        // left out of the list.
        AtomicReference<String> answer = Shell.call(web, "getAddress", "{\"keyword\":\"星巴克\"}");
        // The picker is started for a result, so the test builds it from the recorded intent and
        // later returns its result through back().
        IntentForResult toPick = shadowOf(web).getNextStartedActivityForResult();
        PickAddressActivity pick = Robolectric.buildActivity(PickAddressActivity.class, toPick.intent).setup().get();
        // The picker centres its map on the position the earlier getLocation kept.
        assertEquals(A, map(pick).getCameraPosition().target);
        awaitTitles(pick, A_STAR.name);
        // The picker's nearby search posts to the endpoint; the search screen reads the same path
        // with GET, as the search test checks.
        assertEquals("POST", lastCall("1.0/address/position").method);

        map(pick).moveCamera(CameraUpdateFactory.newLatLng(B)); // the user drags the map
        // Moving the camera runs the search again around B, whose only match is B_STAR.
        awaitTitles(pick, B_STAR.name);
        // Tapping the first row opens the confirm screen for that shop, started for a result.
        row(pick, 0).performClick();
        IntentForResult toShop = shadowOf(pick).getNextStartedActivityForResult();
        AddShopActivity shop = Robolectric.buildActivity(AddShopActivity.class, toShop.intent).setup().get();
        // A picked shop opens under the confirm title; a new shop opens under "新建门店", as the
        // add-shop test checks.
        assertEquals("确认门店信息", text(shop, R.id.tv_action_bar_title));
        assertEquals(new LatLng(B_STAR.latitude, B_STAR.longitude), map(shop).getCameraPosition().target);
        // The city field is filled from the region lookup for the shop's position, not from the
        // phone's.
        awaitText(shop.findViewById(R.id.et_city), "浙江省杭州市余杭区");
        shop.findViewById(R.id.btn_shop_save).performClick();
        // Results unwind innermost first: the saved shop goes to the picker, which then finishes
        // and hands it on to the page.
        back(toShop, shop, pick);
        back(toPick, pick, web);

        // the shop's own position, not the phone's (A)
        JSONObject place = JSON.parseObject(data(answer));
        // The answer is a JSON object in text, read with fastjson; coordinates are compared
        // exactly, with a delta of 0.
        assertEquals(B_STAR.name, place.getString("name"));
        assertEquals(B_STAR.latitude, place.getDoubleValue("latitude"), 0);
        assertEquals(B_STAR.longitude, place.getDoubleValue("longitude"), 0);
    }

    @Test
    public void getAddressLoadsMoreAtTheEndAndWantsAShopForOk() throws Exception {
        // Live list: the 25 shops added below become searchable at once.
        List<Place> shops = AddressEndpoints.places(server);
        // Each shop is 0.0005 degrees north of the last, so all 25 stay near A while sharing the
        // keyword that A's other two shops lack.
        for (int i = 0; i < 25; i++) {
            shops.add(new Place("便利店" + i, "文一路 " + i + " 号", A.latitude + i * 0.0005, A.longitude, "浙江省", "杭州市", "西湖区", "330106"));
        }
        data(Shell.call(web, "getLocation", "{}"));
        AtomicReference<String> answer = Shell.call(web, "getAddress", "{\"keyword\":\"便利店\"}");
        IntentForResult toPick = shadowOf(web).getNextStartedActivityForResult();
        ActivityController<PickAddressActivity> picker = Robolectric.buildActivity(PickAddressActivity.class, toPick.intent).setup();
        PickAddressActivity pick = picker.get();
        RecyclerView list = pick.findViewById(R.id.rv_list);
        // A page holds 20 shops, plus one footer row, giving 21 items.
        Shell.await(() -> list.getAdapter().getItemCount() == 20 + 1 ? true : null); // a page and the footer
        list.scrollToPosition(20); // to the end
        // The scroll only takes effect on the next layout, so the list is measured and laid out at
        // its own size to bind the footer.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom()); // the footer shows: page 1 is asked for
        ((RefreshLoadMoreLayout) pick.findViewById(R.id.refreshList)).onRefresh(); // a pull to refresh meanwhile, as the gesture calls it
        // 25 shops plus the footer show that the second page arrived despite the refresh started
        // meanwhile.
        Shell.await(() -> list.getAdapter().getItemCount() == 25 + 1 ? true : null);
        // lastCall gives the most recent request to the path, and here it is the footer's page.
        assertEquals("1", lastCall("1.0/address/position").params.getString("pageNo"));

        map(pick).moveCamera(CameraUpdateFactory.newLatLng(B)); // no such shop there
        // An empty search shows the "nothing nearby" text inside the content frame.
        awaitText(pick.findViewById(R.id.fl_content), "附近没有搜索到门店");
        // OK with no shop chosen only shows a toast asking for one.
        pick.findViewById(R.id.tv_ok).performClick();
        assertEquals("请选择门店", ShadowToast.getTextOfLatestToast());

        map(pick).moveCamera(CameraUpdateFactory.newLatLng(A));
        // awaitTitles compares the whole list of laid-out titles in order, so exactly these two
        // rows must be on screen.
        awaitTitles(pick, "便利店0", "便利店1");
        // The row count before the refresh; it must be unchanged at the end.
        int rows = list.getAdapter().getItemCount();
        shops.clear(); // the shops are gone meanwhile
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline()); // the request runs at once, its answer waits on the main looper
        ((RefreshLoadMoreLayout) pick.findViewById(R.id.refreshList)).onRefresh(); // a pull to refresh, then OK before its answer
        // Restored at once, so only the refresh's request ran on the trampoline.
        RxJavaPlugins.setIoSchedulerHandler(null);
        // OK is tapped while the refresh's empty answer still waits on the main looper, so the
        // page receives the shop listed first.
        pick.findViewById(R.id.tv_ok).performClick();
        picker.destroy(); // the finished screen leaves the window before the answer arrives
        back(toPick, pick, web);
        assertEquals("便利店0", JSON.parseObject(data(answer)).getString("name"));
        assertEquals(rows, list.getAdapter().getItemCount()); // the left list took no answer
    }

    @Test
    public void searchFiltersAfterAPauseAndReturnsTheConfirmedShop() throws Exception {
        // No keyword and no getLocation beforehand, so the search screen lists every shop near the
        // device.
        AtomicReference<String> answer = Shell.call(web, "getAddress", "{}");
        IntentForResult toPick = shadowOf(web).getNextStartedActivityForResult();
        PickAddressActivity pick = Robolectric.buildActivity(PickAddressActivity.class, toPick.intent).setup().get();
        // Tapping the search bar starts the search screen for a result.
        pick.findViewById(R.id.searchBar).performClick();
        IntentForResult toSearch = shadowOf(pick).getNextStartedActivityForResult();
        SearchShopListActivity search = Robolectric.buildActivity(SearchShopListActivity.class, toSearch.intent).setup().get();
        // Without a keyword both shops near A are listed, A_MART first.
        awaitTitles(search, A_MART.name, A_STAR.name);
        assertEquals("GET", lastCall("1.0/address/position").method);

        EditText keyword = search.findViewById(R.id.et_search_shop);
        keyword.setText("无此店");
        // The main looper clock moves 999 ms, just short of a second after typing, and no request
        // with the new keyword has gone out yet.
        shadowOf(search.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals("", lastCall("1.0/address/position").params.getString("keyword")); // not yet
        // awaitText idles 20 ms per poll, which passes the pause; a search with no result offers
        // to create a shop.
        awaitText(search.findViewById(R.id.fl_content), "点击新建门店");
        assertEquals("无此店", lastCall("1.0/address/position").params.getString("keyword"));
        // The offer is the list's only child, laid out at index 0.
        View offer = ((RecyclerView) search.findViewById(R.id.rv_list)).getChildAt(0);
        offer.performClick();
        Intent newShop = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(AddShopActivity.class.getName(), newShop.getComponent().getClassName());
        // No "info" extra means the add-shop screen opens for a new shop, not for a picked one.
        assertNull(newShop.getSerializableExtra("info"));

        keyword.setText("全家");
        // Typing again waits out the same pause before the list narrows to A_MART.
        awaitTitles(search, A_MART.name);
        // The row is selected first; OK then opens the confirm screen for it.
        row(search, 0).performClick();
        search.findViewById(R.id.tv_ok).performClick();
        IntentForResult toShop = shadowOf(search).getNextStartedActivityForResult();
        AddShopActivity shop = Robolectric.buildActivity(AddShopActivity.class, toShop.intent).setup().get();
        // The confirm screen's address field is filled from the chosen shop.
        assertEquals(A_MART.address, text(shop, R.id.et_shop_addr));
        shop.findViewById(R.id.btn_shop_save).performClick();
        // Three screens unwind in order, shop then search then picker, before the page gets its
        // answer.
        back(toShop, shop, search);
        back(toSearch, search, pick);
        back(toPick, pick, web);
        JSONObject place = JSON.parseObject(data(answer));
        assertEquals(A_MART.name, place.getString("name"));
        assertEquals(A_MART.latitude, place.getDoubleValue("latitude"), 0);
    }

    @Test
    public void addShopPinFollowsTheMapWithItsCityAndSaveWantsNameAndAddress() throws Exception {
        // openAddShop reaches the new-shop screen through the page's getAddress and the picker.
        AddShopActivity shop = openAddShop();
        assertEquals("新建门店", text(shop, R.id.tv_action_bar_title));
        // The city starts at the region of A, where the device is.
        awaitText(shop.findViewById(R.id.et_city), "浙江省杭州市西湖区");

        map(shop).moveCamera(CameraUpdateFactory.newLatLng(B)); // the user drags the map
        awaitText(shop.findViewById(R.id.et_city), "浙江省杭州市余杭区");
        // The pin titled "add shop" follows the camera to B.
        assertTrue(map(shop).markers.stream().anyMatch(m -> m.getPosition().equals(B) && "add shop".equals(m.getTitle())));

        View save = shop.findViewById(R.id.btn_shop_save);
        // Save checks the name before the address; each missing field gives its own toast.
        save.performClick();
        assertEquals("请填写门店名称", ShadowToast.getTextOfLatestToast());
        ((EditText) shop.findViewById(R.id.et_shop_name)).setText("新店");
        save.performClick();
        assertEquals("请填写门店地址", ShadowToast.getTextOfLatestToast());
        // After a failed save the screen stays open.
        assertFalse(shop.isFinishing());
        ((EditText) shop.findViewById(R.id.et_shop_addr)).setText("西溪路 8 号");
        save.performClick();

        // A full save finishes the screen with the new shop under the "INTENT_SELECTED_ADDRESS"
        // extra.
        PositionOutDO saved = (PositionOutDO) shadowOf(shop).getResultIntent().getSerializableExtra("INTENT_SELECTED_ADDRESS");
        assertEquals("新店", saved.getName());
        assertEquals("西溪路 8 号", saved.getAddress());
        // The saved position is the map's centre, B, not anything parsed from the typed address.
        assertEquals(B, new LatLng(saved.getLatitude(), saved.getLongitude()));
        assertEquals("浙江省杭州市余杭区", saved.getDistrict());
        // The city code comes from the lookup at B, matching B_STAR's region.
        assertEquals("330110", saved.getCityCode());
    }

    /** The page's getAddress, then the picker's 新建门店. */
    private AddShopActivity openAddShop() throws Exception {
        // The page's answer is not needed here, so the returned reference is dropped.
        Shell.call(web, "getAddress", "{}");
        PickAddressActivity pick = Robolectric.buildActivity(PickAddressActivity.class,
                shadowOf(web).getNextStartedActivityForResult().intent).setup().get();
        // The picker's add button starts the new-shop screen for a result.
        pick.findViewById(R.id.tv_add_address).performClick();
        AddShopActivity shop = Robolectric.buildActivity(AddShopActivity.class,
                shadowOf(pick).getNextStartedActivityForResult().intent).setup().get();
        return shop;
    }

    @Test
    public void addShopKeepsItsCityWhenTheCityLookupFails() throws Exception {
        AtomicReference<Throwable> crash = new AtomicReference<>();
        Thread.currentThread().setUncaughtExceptionHandler((t, e) -> crash.set(e)); // on Android the app ends
        AddShopActivity shop = openAddShop();
        awaitText(shop.findViewById(R.id.et_city), "浙江省杭州市西湖区");

        // From here the city lookup answers nothing.
        server.on("1.0/search/shop/getCityByPOI", call -> null); // not found
        map(shop).moveCamera(CameraUpdateFactory.newLatLng(B));
        // The lookup ran once at A and runs once more after the move; the second recorded call
        // shows the failing request was sent.
        Shell.await(() -> server.calls.stream().filter(c -> c.path.equals("1.0/search/shop/getCityByPOI")).count() == 2 ? true : null);
        Thread.sleep(500); // the failure reaches the app
        // Pending main-looper work runs, so any failure callback has had its chance to crash or to
        // change the field.
        ShadowLooper.idleMainLooper();
        assertNull(crash.get());
        // A failed lookup leaves the city from A in place.
        assertEquals("浙江省杭州市西湖区", text(shop, R.id.et_city));
    }

    @Test
    public void mapShowsOneShopAndRoutesInTheWebMapWithoutMapApps() throws Exception {
        // A single JSON object maps one shop; the coordinates are given as strings.
        Shell.call(web, "map", "{\"name\":\"星巴克(西溪店)\",\"address\":\"西溪路 5 号\",\"latitude\":\"30.2905\",\"longitude\":\"120.071\"}");
        // The map screen is started from the application, not for a result, so it is read from the
        // app's started activities.
        AddressMapActivity shown = Robolectric.buildActivity(AddressMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TencentMap map = map(shown);
        // The shop's marker is the first and, as checked next, the only one.
        Marker shop = map.markers.get(0);
        assertEquals(1, map.markers.size());
        // Title and snippet carry the entry's name and address.
        assertEquals(B_STAR.name + "/" + B_STAR.address, shop.getTitle() + "/" + shop.getSnippet());
        assertEquals(new LatLng(30.2905, 120.071), map.getCameraPosition().target);

        // The click is delivered through the listener the screen registered on the map.
        map.markerClickListener.onMarkerClick(shop);
        // The info window the click opens is the map view's first child.
        View window = ((MapView) shown.findViewById(R.id.map)).getChildAt(0);
        assertEquals(B_STAR.name, ((TextView) window.findViewById(R.id.tv_map_info_title)).getText().toString());
        window.performClick();
        // Tapping the window before the phone's position is known opens no chooser.
        assertNull(ShadowAlertDialog.getLatestAlertDialog()); // the phone's position is not known yet
        shown.findViewById(R.id.address_locating_icon).performClick();
        // Locating adds a second marker for the phone's own position.
        Shell.await(() -> map.markers.size() == 2 ? true : null); // 我的位置
        window.performClick();
        // No map app is installed, so the web-map entry is chosen from the chooser.
        chooseMapApp("腾讯网页版地图");

        // The web route opens from the application in a WebActivity, with the route URL as its
        // "url" extra.
        Intent route = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), route.getComponent().getClassName());
        // The route starts at A, the device's fix, ends at the shop's coordinates as they were
        // given, and asks for walking.
        assertEquals("http://apis.map.qq.com/uri/v1/routeplan?from=我的&fromcoord=30.2741,120.1551&to=星巴克(西溪店)"
                + "&tocoord=30.2905,120.071&type=walking&coord_type=1&referer=示例应用", route.getStringExtra("url"));

        Shell.call(web, "map", "{\"name\":\"全家(文三路店)\",\"address\":\"文三路 9 号\"}"); // no coordinates: the code's fallback
        shown = Robolectric.buildActivity(AddressMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // An entry without coordinates centres the map on 30.0,120.0.
        assertEquals(new LatLng(30.0, 120.0), map(shown).getCameraPosition().target);
    }

    @Test
    public void mapShowsEachEntryOfAListAndRoutesInTheChosenApp() throws Exception {
        // Two installed map apps add their labels to the chooser.
        install(MapNavigationUtil.INSTANCE.getPKG_AMAP(), "高德地图");
        install(MapNavigationUtil.INSTANCE.getPKG_BD(), "百度地图");
        // A JSON array gives one marker per entry: good coordinates, a latitude that is not a
        // number, and no coordinates at all.
        Shell.call(web, "map", "[{\"name\":\"星巴克(文三路店)\",\"address\":\"文三路 1 号\",\"latitude\":\"30.2755\",\"longitude\":\"120.156\"},"
                + "{\"name\":\"全家(文三路店)\",\"address\":\"文三路 9 号\",\"latitude\":\"北纬30\",\"longitude\":\"120.154\"},"
                + "{\"name\":\"罗森(文三路店)\",\"address\":\"文三路 20 号\"}]");
        AddressMapActivity shown = Robolectric.buildActivity(AddressMapActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TencentMap map = map(shown);
        assertEquals(3, map.markers.size());
        assertEquals(new LatLng(30.2755, 120.156), map.markers.get(0).getPosition());
        assertEquals(new LatLng(30.0, 120.0), map.markers.get(1).getPosition()); // not a number: the code's fallback
        assertEquals("全家(文三路店)", map.markers.get(1).getTitle());
        assertEquals(new LatLng(30.0, 120.0), map.markers.get(2).getPosition()); // no coordinates: the same

        shown.findViewById(R.id.address_locating_icon).performClick();
        // Three entries plus the phone's own marker.
        Shell.await(() -> map.markers.size() == 4 ? true : null);
        // The first entry's marker opens its info window, and tapping the window opens the
        // chooser.
        map.markerClickListener.onMarkerClick(map.markers.get(0));
        ((MapView) shown.findViewById(R.id.map)).getChildAt(0).performClick();
        chooseMapApp("百度地图");

        // An app route starts from the map screen itself, addressed to the chosen app's package.
        Intent route = shadowOf(shown).getNextStartedActivity();
        assertEquals(MapNavigationUtil.INSTANCE.getPKG_BD(), route.getPackage());
        // The app link carries A as the origin and the first entry's coordinates and name as the
        // destination, in walking mode.
        assertEquals("baidumap://map/direction?&origin=latlng:30.2741,120.1551|name:我的"
                + "&destination=latlng:30.2755,120.156|name:星巴克(文三路店)&mode=walking", route.getDataString());
    }

    /**
     * Waits for the bridge's answer and parses it as JSON.
     */
    private static String data(AtomicReference<String> answer) throws InterruptedException {
        JSONObject o = JSON.parseObject(Shell.await(answer::get));
        // A false success fails the test with the whole answer as its message.
        assertTrue(o.toJSONString(), o.getBooleanValue("success"));
        // The data field as text: "lat,lng" for getLocation, a JSON object for getAddress.
        return o.getString("data");
    }

    /** Sets the device's position as its GPS reports it. */
    private void deviceAt(LatLng at) {
        // The fix comes from the GPS provider, the one the refusal test switches off, and is
        // stamped with the current time.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(at.latitude);
        fix.setLongitude(at.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The user answers the permission request the activity made. */
    private static void answerPermissions(Activity activity, int answer) {
        // A runtime permission request appears as an activity started for a result, with the
        // requested names in its intent.
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // One result per requested name, all set to the same answer, so the two arrays line up.
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    /** Hands the result of a finished activity back to the one that started it. */
    private static void back(IntentForResult request, Activity finished, Activity to) {
        // The screen must have finished before its result is forwarded; this also fails a save
        // that was refused.
        assertTrue(finished.isFinishing());
        // The finished screen's recorded code and intent go to the starter under the request's
        // intent.
        shadowOf(to).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static TencentMap map(Activity activity) {
        // The map behind the screen's map view, whose markers, camera and click listener the tests
        // read.
        return ((MapView) activity.findViewById(R.id.map)).getMap();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Keeps overwriting with each matching call, so it returns the latest request to the path, or
     * null if there was none.
     */
    private StandInServer.Call lastCall(String path) {
        StandInServer.Call last = null;
        for (StandInServer.Call call : server.calls) if (call.path.equals(path)) last = call;
        return last;
    }

    /** Installs a map app as a package the phone has. */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // The label is the name chooseMapApp looks for in the chooser.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Taps the named map app in the chooser the info window opened. */
    private static void chooseMapApp(String name) {
        // The chooser is the latest alert dialog, and its view is a list of apps.
        ListView apps = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter, so entries not laid out can still be
            // matched.
            View row = apps.getAdapter().getView(i, null, apps);
            if (((TextView) row.findViewById(R.id.tv_app_name)).getText().toString().equals(name)) {
                apps.performItemClick(row, i, i);
                return;
            }
        }
        // No row with that name means the app was not offered.
        throw new AssertionError(name + " not offered");
    }

    /** Waits until a view under root shows the text. */
    private static void awaitText(View root, String expected) throws InterruptedException {
        Shell.await(() -> {
            // Each poll moves the main looper 20 ms on, so delayed work such as the search pause
            // comes due while waiting.
            shadowOf(root.getContext().getMainLooper()).idleFor(Duration.ofMillis(20));
            ArrayList<View> found = new ArrayList<>();
            // FIND_VIEWS_WITH_TEXT matches text that contains the expected string, ignoring case.
            root.findViewsWithText(found, expected, View.FIND_VIEWS_WITH_TEXT);
            return found.isEmpty() ? null : true;
        });
    }

    /** The shop names the list shows, once a frame is drawn. */
    private static List<String> titles(Activity activity) {
        // The looper is idled first so the latest answer is bound before the rows are read.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(20));
        RecyclerView list = activity.findViewById(R.id.rv_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.addressTitle);
            // Rows without a title, such as the footer or the create-shop offer, are skipped.
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    private static void awaitTitles(Activity activity, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // List equality, so both the order and the count of titles must match.
        Shell.await(() -> titles(activity).equals(want) ? true : null);
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        // position must be a laid-out row; for any other, findViewHolderForAdapterPosition gives
        // null.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
