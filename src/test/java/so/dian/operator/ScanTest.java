/*
 * Drives the page's scan handlers from a WebActivity. Shell.call runs a handler with JSON params
 * and returns a reference that later holds its answer. open builds the screen the handler started,
 * decoded hands that screen a decode the way the scanner library does, and back returns the
 * finished screen's result to the page. open stores the started intent in a field that back
 * reuses, so each back must follow the open of the same screen. The stock tests also start a
 * server, which is stopped after each test.
 */
package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import me.dm7.barcodescanner.zxing.ZXingScannerView;
import server.ScanEndpoints;
import server.StandInServer;
import so.dian.framework.activity.BarcodeScannerActivity;
import so.dian.framework.activity.WebActivity;
import so.dian.operator.activity.MultiScannerActivity;
import so.dian.operator.activity.ScanStockActivity;

/** The page's scans: each screen is started by the page's handler and hands its answer back to the page. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String PAGE = "https://o.partner.example/";
    /**
     * Intent of the screen last built by open; back passes it to receiveResult so the result is
     * matched to that request.
     */
    private Intent started;
    private StandInServer server;

    @After
    public void stopServer() {
        // Only the stock tests start a server, so the field is null in the others.
        if (server != null) server.stop();
    }

    @Test
    public void scanCodeAnswersTheScannedTextAndTogglesTheFlashlight() throws Exception {
        WebActivity web = Shell.openWeb(PAGE);
        AtomicReference<String> answer = Shell.call(web, "scanCode", null);
        BarcodeScannerActivity scanner = open(web, BarcodeScannerActivity.class);
        TextView label = scanner.findViewById(R.id.tv_open);
        // Waits for the camera preview before touching the flash button; two clicks switch the
        // label to the other flashlight text and back.
        cameraOpened(scanner.findViewById(R.id.scanner_view));
        scanner.findViewById(R.id.flashIcon).performClick();
        assertEquals("关闭手电", label.getText().toString());
        scanner.findViewById(R.id.flashIcon).performClick();
        assertEquals("打开手电", label.getText().toString());

        // Plain scanCode answers with the decoded text itself as data.
        decoded(scanner.findViewById(R.id.scanner_view), "S-1", BarcodeFormat.QR_CODE);
        back(web, scanner);
        assertAnswer("{success:true,data:'S-1'}", answer);
    }

    @Test
    public void detailScanAnswersTheCodeWithTheTypeOfItsMode() throws Exception {
        WebActivity web = Shell.openWeb(PAGE);
        // The camera permission is granted before the multi-mode scanner opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AtomicReference<String> answer = Shell.call(web, "scanCode", "{\"needDetail\":true}");
        MultiScannerActivity scanner = open(web, MultiScannerActivity.class);
        ZXingScannerView view = scanner.findViewById(R.id.scannerView);
        // The default mode reads only QR codes, and a QR decode is answered with type 1.
        assertEquals(Arrays.asList(BarcodeFormat.QR_CODE), view.getFormats());
        cameraOpened(view);
        scanner.findViewById(R.id.ll_light).performClick();
        assertTrue(view.getFlash());
        decoded(view, "Q-1", BarcodeFormat.QR_CODE);
        back(web, scanner);
        assertAnswer("{success:true,data:{code:'Q-1',type:1}}", answer);

        answer = Shell.call(web, "scanCode", "{\"needDetail\":true}");
        scanner = open(web, MultiScannerActivity.class);
        view = scanner.findViewById(R.id.scannerView);
        // Switching to bar mode sets the formats to CODE_128 and UPC_E, and a decode in that mode
        // is answered with type 2.
        scanner.findViewById(R.id.ll_bar).performClick();
        assertEquals(Arrays.asList(BarcodeFormat.CODE_128, BarcodeFormat.UPC_E), view.getFormats());
        decoded(view, "B-1", BarcodeFormat.CODE_128);
        back(web, scanner);
        assertAnswer("{success:true,data:{code:'B-1',type:2}}", answer);
    }

    /** The typed code comes back without a type; the code takes an empty entry as it is. */
    @Test
    public void manualEntryAnswersTheTypedCodeWithoutAType() throws Exception {
        WebActivity web = Shell.openWeb(PAGE);
        // Both a code and an empty entry are typed; each round gets a fresh call and a fresh
        // screen.
        for (String typed : new String[]{"D1001", ""}) {
            AtomicReference<String> answer = Shell.call(web, "scanCode", "{\"needDetail\":true}");
            MultiScannerActivity scanner = open(web, MultiScannerActivity.class);
            scanner.findViewById(R.id.ll_input).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etContent)).setText(typed);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the work posted after the positive click so the screen has finished before back
            // checks it.
            ShadowLooper.idleMainLooper();
            back(web, scanner);
            assertAnswer("{success:true,data:{code:'" + typed + "'}}", answer);
        }
    }

    @Test
    public void stockScanAddsNewDevicesAndAnswersThemAfterThePagesItems() throws Exception {
        server = Shell.startServer();
        // D0 is also among the page's items, T1 has two sub-products to choose from, and N1 has
        // none.
        ScanEndpoints.addDevice(server, "D0", "P0", "Box");
        ScanEndpoints.addDevice(server, "D1", "P1", "Power bank");
        ScanEndpoints.addTypedDevice(server, "T1", "P2", "Small", "P3", "Large");
        ScanEndpoints.addTypedDevice(server, "N1");
        WebActivity web = Shell.openWeb(PAGE);
        AtomicReference<String> answer = Shell.call(web, "stockScanCode",
                "{\"max\":5,\"items\":[{\"deviceNo\":\"D0\",\"productId\":\"P0\",\"productName\":\"Box\"}]}");
        ScanStockActivity scanner = open(web, ScanStockActivity.class);
        ZXingScannerView view = scanner.findViewById(R.id.scanner_view);

        // D1 is new, so it is added and the added-to-list toast shows; D0 is then found among the
        // items and brings up the duplicate dialog.
        decoded(view, "http://q.example/d/D1", BarcodeFormat.QR_CODE);
        Shell.await(() -> "已加入列表".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        decoded(view, "http://q.example/d/D0", BarcodeFormat.QR_CODE);
        Dialog duplicate = nextDialog(null);
        assertEquals("扫码重复，此设备已在列表", ((TextView) duplicate.findViewById(android.R.id.message)).getText().toString());

        // Clears the earlier toast so the check after the choice sees only the toast from the
        // picked sub-product.
        ShadowToast.reset();
        decoded(view, "http://q.example/d/T1", BarcodeFormat.QR_CODE);
        Dialog choose = nextDialog(duplicate);
        ListView choices = ((AlertDialog) choose).getListView();
        assertEquals("Large", choices.getAdapter().getItem(1));
        // Choosing position 1 adds T1 under the second sub-product, Large with P3.
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);
        assertEquals("已加入列表", ShadowToast.getTextOfLatestToast());

        decoded(view, "http://q.example/d/N1", BarcodeFormat.QR_CODE);
        Dialog failed = nextDialog(choose);
        // N1 has no sub-products, so the failure dialog shows this tip and nothing is added.
        assertEquals("subProductInfo 无数据", ((TextView) failed.findViewById(R.id.tv_tip)).getText().toString());

        // tv_right ends the scan with the list: the page's item first, then the additions in scan
        // order, without N1.
        scanner.findViewById(R.id.tv_right).performClick();
        back(web, scanner);
        assertAnswer("{success:true,data:[{productName:'Box',productId:'P0',deviceNo:'D0'},"
                + "{productName:'Power bank',productId:'P1',deviceNo:'D1'},"
                + "{productName:'Large',productId:'P3',deviceNo:'T1'}]}", answer);
    }

    @Test
    public void stockScanAnswersByItselfOnReachingMax() throws Exception {
        server = Shell.startServer();
        ScanEndpoints.addDevice(server, "D1", "P1", "Power bank");
        WebActivity web = Shell.openWeb(PAGE);
        // With max 1 and no items, a single added device fills the list.
        AtomicReference<String> answer = Shell.call(web, "stockScanCode", "{\"max\":1,\"items\":[]}");
        ScanStockActivity scanner = open(web, ScanStockActivity.class);

        // X9 is not on the server, so the lookup fails; the failure dialog shows and no progress
        // dialog is left showing.
        decoded(scanner.findViewById(R.id.scanner_view), "http://q.example/d/X9", BarcodeFormat.QR_CODE); // not found
        Dialog failed = nextDialog(null);
        assertEquals("查询设备失败，请确认网络正常后重试", ((TextView) failed.findViewById(R.id.tv_tip)).getText().toString());
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
        failed.findViewById(R.id.tv_ok).performClick(); // scan again
        // D1 reaches the max of 1, so the screen finishes on its own without tv_right, and await
        // waits for that.
        decoded(scanner.findViewById(R.id.scanner_view), "http://q.example/d/D1", BarcodeFormat.QR_CODE);
        Shell.await(() -> scanner.isFinishing() ? true : null);
        back(web, scanner);
        assertAnswer("{success:true,data:[{productName:'Power bank',productId:'P1',deviceNo:'D1'}]}", answer);
    }

    @Test
    public void boxtestOpensTheQrScannerWhoseUrlOpensInThePage() throws Exception {
        WebActivity web = Shell.openWeb(PAGE);
        Shell.call(web, "boxtest", null);
        BarcodeScannerActivity scanner = open(web, BarcodeScannerActivity.class);
        // boxtest gives no answer; the decoded URL is loaded in the page's web view instead.
        decoded(scanner.findViewById(R.id.scanner_view), "https://o.partner.example/box/7", BarcodeFormat.QR_CODE);
        back(web, scanner);
        assertEquals("https://o.partner.example/box/7", shadowOf(Shell.webView(web)).getLastLoadedUrl());
    }

    /** Builds the screen the page's handler started for a result. */
    private <T extends Activity> T open(WebActivity web, Class<T> type) {
        // If the handler started nothing, getNextStartedActivityForResult returns null and this
        // line throws.
        started = shadowOf(web).getNextStartedActivityForResult().intent;
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Hands the finished screen's result to the page's activity. */
    private void back(WebActivity web, Activity screen) {
        assertTrue(screen.isFinishing());
        // Delivers the result as onActivityResult would, keyed by the stored request intent.
        shadowOf(web).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** As the decoder does with a decoded frame: takes the view's result handler and hands it the result. */
    private static void decoded(ZXingScannerView view, String text, BarcodeFormat format) throws Exception {
        // The handler is private, so it is read by reflection. It is cleared before handleResult
        // runs. A second decoded on the same view therefore needs the screen to set a handler
        // again; otherwise the next call gets null and throws NullPointerException.
        Field field = ZXingScannerView.class.getDeclaredField("mResultHandler");
        field.setAccessible(true);
        ZXingScannerView.ResultHandler handler = (ZXingScannerView.ResultHandler) field.get(view);
        field.set(view, null);
        // The Result carries only the text and format; raw bytes and result points are null.
        handler.handleResult(new Result(text, null, null, format));
    }

    /** The scanner opens the camera on a thread of its own; the preview is laid out once it is open. */
    private static void cameraOpened(ZXingScannerView view) throws InterruptedException {
        Shell.await(() -> view.getChildCount() > 0 ? true : null);
    }

    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // Accepts only a showing AlertDialog other than previous. The latest dialog stays the same
        // until a new one appears, so without previous an earlier dialog would be returned again.
        return Shell.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d != previous && d.isShowing() ? d : null;
        });
    }

    private static void assertAnswer(String expected, AtomicReference<String> answer) {
        // Both sides are parsed by fastjson, so key order does not matter and the expected text
        // may use single quotes and unquoted keys.
        assertEquals(JSON.parse(expected), JSON.parse(answer.get()));
    }
}
