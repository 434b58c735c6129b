/*
 * Downloads a PDF through the app's Retrofit API, writes it to a fixed file on external storage,
 * and opens it in an external viewer. downloadAndLook creates a Handler on the calling thread and
 * runs the download and the save on io threads. It then posts either the viewer launch or a
 * failure toast back through that Handler. The Handler is a static field, so each call replaces
 * it, and every download writes to the same output file.
 */
package so.dian.operator.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.javalong.rr.api.RetrofitHelper;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.ResponseBody;

import so.dian.common.utils.AppUtils;
import so.dian.operator.api.ServerApi;

public class PdfUtils {

    /**
     * The path is fixed, so each download overwrites the previous file.
     */
    private static String PDF_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/lookpdf.pdf";

    private static Handler handler;

    /***
     * 下载pdf文件并查看
     * @param context
     * @param pdfUrl
     */
    public static void downloadAndLook(final Context context, String pdfUrl) {
        // new Handler() binds to the calling thread's Looper, so downloadAndLook must be called
        // from a thread that has one, such as the main thread.
        handler = new Handler();
        RetrofitHelper.getInstance().getApi(ServerApi.class)
                .download(pdfUrl)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(new Consumer<ResponseBody>() {
                    @Override
                    public void accept(ResponseBody responseBody) throws IOException {
                        // The viewer opens only when saving succeeded; a failed save goes to the
                        // error handler below.
                        saveFileToLocal(responseBody, new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showPdf(context, new File(PDF_PATH));
                                    }
                                });
                            }
                        });
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // Runs on an io thread, so the toast is posted to the caller's thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, "加载失败", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    private static void showPdf(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri pdfUri = FileProvider.getUriForFile(context, AppUtils.getAppPackageName(context) + ".fileProvider", file);
            intent.setDataAndType(pdfUri, "application/pdf");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");
            // NEW_TASK lets the viewer start even when the context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }


    private static void saveFileToLocal(ResponseBody responseBody, Runnable runnable) throws IOException {
        InputStream is = null;
        File storageDir = Environment.getExternalStorageDirectory();
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        try {
            is = responseBody.byteStream();
            if (!storageDir.exists()) {
                storageDir.mkdirs();
            }
            File pdf = new File(PDF_PATH);
            // deleteOnExit schedules removal when the VM exits. createNewFile does nothing if the
            // file already exists, and the FileOutputStream truncates it in any case.
            pdf.deleteOnExit();
            pdf.createNewFile();
            fos = new FileOutputStream(pdf);
            // Copies in 2048-byte chunks until read returns -1.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();
        } finally {
            // Close failures are swallowed, so they do not replace an exception thrown by the
            // copy.
            try {
                if (is != null)
                    is.close();
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
            }
        }
        // Runs after both streams are closed, only when the copy succeeded; a failed copy throws.
        if (runnable != null) {
            runnable.run();
        }
    }

}
