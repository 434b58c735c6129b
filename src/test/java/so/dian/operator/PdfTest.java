package so.dian.operator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import server.StandInServer;
import so.dian.framework.activity.WebActivity;
import so.dian.framework.web.BridgeWebView;
import so.dian.operator.activity.PdfActivity;

@RunWith(RobolectricTestRunner.class)
public class PdfTest {
    @Rule
    public final ServerRule rule = new ServerRule();

    @Test
    public void pdfLinkDownloadsAndShowsTheFileAndToastsAFailedDownload() throws Exception {
        StandInServer server = rule.server;
        WebActivity web = Shell.openWeb(server.url() + "/a/channel/");

        Dialog progress = open(web, server.url() + "/files/manual.pdf");
        Shell.await(() -> progress.isShowing() ? null : true);
        File saved = new File(Environment.getExternalStorageDirectory(), "lookpdf.pdf");
        assertTrue(new String(Files.readAllBytes(saved.toPath()), "ISO-8859-1").startsWith("%PDF"));
        assertNull(ShadowToast.getTextOfLatestToast());

        Dialog failed = open(web, server.url() + "/files/missing.pdf");
        Shell.await(() -> failed.isShowing() ? null : true);
        assertEquals("加载失败", ShadowToast.getTextOfLatestToast());
    }

    /** Follows a link in the page; returns the PDF screen's progress dialog. */
    private static Dialog open(WebActivity web, String url) {
        BridgeWebView webView = Shell.webView(web);
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(PdfActivity.class, intent).setup();
        return ShadowDialog.getLatestDialog();
    }
}
