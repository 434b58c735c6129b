/*
 * Downloads a PDF from the URL passed in the "pdfUrl" extra, writes it to one fixed file on
 * external storage and then shows that file in a PDFView. The download and the file copy run on an
 * io scheduler thread, and the handler posts the view load and the error toast back to the main
 * thread. A progress dialog opened in onCreate is hidden once the document loads, a page fails, or
 * the download or copy throws. onDestroy disposes the subscription and drops posts still queued on
 * the handler.
 */
package so.dian.operator.activity;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.javalong.rr.api.RetrofitHelper;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import so.dian.common.utils.ProgressDlgUtils;
import so.dian.framework.activity.ToolbarActivity;
import so.dian.operator.R;
import so.dian.operator.api.ServerApi;

public class PdfActivity extends ToolbarActivity implements OnLoadCompleteListener,
        OnPageErrorListener {

    public static final String ROUTE_PATH = "pdf_";

    /**
     * Every download writes to this one path, lookpdf.pdf in the external storage root; opening
     * the output stream truncates the previous contents.
     */
    private String PDF_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" +
            "lookpdf" + ".pdf";

    /**
     * Created in onCreate on the main thread, so everything posted to it runs on the main thread.
     */
    Handler handler;

    PDFView pdfView;

    ProgressDlgUtils progressDlgUtil = null;

    Disposable download;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_pdf);
        setToolbar(R.id.tool_bar);
        pdfView = (PDFView) findViewById(R.id.pdfView);
        progressDlgUtil = new ProgressDlgUtils(this);
        // The dialog is hidden by loadComplete, onPageError or a failed download.
        progressDlgUtil.showProgressDialog("请稍后，正在加载");
        String pdfUrl = getIntent().getStringExtra("pdfUrl");
        // Both subscribeOn and observeOn use io, so reading and saving the body stay off the main
        // thread, which is why view and toast work is posted through the handler.
        download = RetrofitHelper.getInstance().getApi(ServerApi.class).download(pdfUrl).subscribeOn
                (Schedulers.io()).observeOn(Schedulers.io()).subscribe(new Consumer<ResponseBody>() {
            @Override
            public void accept(ResponseBody responseBody) throws
                    Exception {
                saveFileToLocal(responseBody, new Runnable() {
                    @Override
                    public void run() {
                        // Runs only after the whole file is written and closed, so the viewer
                        // opens a complete document.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pdfView.fromFile(new File(PDF_PATH)).onPageError(PdfActivity.this)
                                        .onLoad(PdfActivity.this).onLoad(PdfActivity.this).load();
                            }
                        });
                    }
                });
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Reached when the download fails or saveFileToLocal throws; the dialog is hidden
                // and the toast shown on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDlgUtil.hideProgressDialog();
                        Toast.makeText(PdfActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        download.dispose();
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Copies the body in 2 KB chunks. The callback runs only after the whole body is saved; a
     * failed copy throws, which goes to the download's error handler.
     */
    private void saveFileToLocal(ResponseBody responseBody, Runnable runnable) throws IOException {
        InputStream inputStream = null;
        // Starts at the storage root so the directory can be created if missing, then is
        // reassigned to the target file.
        File file = Environment.getExternalStorageDirectory();
        byte[] temp = new byte[2048];
        FileOutputStream fos = null;
        try {
            inputStream = responseBody.byteStream();
            if (!file.exists()) {
                file.mkdirs();
            }
            file = new File(PDF_PATH);
            file.deleteOnExit();
            file.createNewFile();
            fos = new FileOutputStream(file);
            int length = 0;
            // read returns -1 at the end of the stream, and only length bytes are written each
            // time, so a 2548-byte body is written as 2048 bytes and then 500.
            while ((length = inputStream.read(temp)) != -1) {
                fos.write(temp, 0, length);
            }
            fos.flush();
        } finally {
            // Errors while closing are ignored, but a read or write error thrown in the try block
            // still propagates to the caller.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
        if(runnable != null){
            runnable.run();
        }
    }

    @Override
    public void onPageError(int page, Throwable t) {
        // A page that fails to render ends loading the same way a failed download does: the dialog
        // is hidden and a toast shown.
        progressDlgUtil.hideProgressDialog();
        Toast.makeText(this, "加载失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void loadComplete(int nbPages) {
        progressDlgUtil.hideProgressDialog();
    }
}
