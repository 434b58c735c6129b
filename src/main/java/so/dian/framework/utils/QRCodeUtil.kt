/*
 * Builds QR code bitmaps from text and reads QR codes back from image files, using ZXing.
 * createQRImage encodes the content straight into a bit matrix at the requested pixel size and
 * paints it black on white into an ARGB_8888 bitmap. If a logo is given, addLogo draws it over the
 * center on a new bitmap, and createQRImage recycles the plain one. decodeFromFile loads the file
 * through ImgUtil.decodeFile, bounded by the screen size, turns its pixels into luminance and runs
 * QRCodeReader; any caught failure yields null.
 */
package so.dian.framework.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.EncodeHintType
import com.google.zxing.FormatException
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.Result
import com.google.zxing.WriterException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * 二维码生成
 *
 */
object QRCodeUtil {
    private var LOG_TAG = "QRCodeUtil"
    fun createQRImage(content: String?, widthPix: Int, heightPix: Int, logoBm: Bitmap?): Bitmap? {
        return try {
            if (content == null || "" == content) {
                return null
            }
            // 配置参数
            val hints = HashMap<EncodeHintType, Any>()
            hints[EncodeHintType.CHARACTER_SET] = "utf-8"
            // Level H is the strongest QR error correction, tolerating roughly 30% damaged
            // modules, so a logo covering the center can still be read.
            hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
            // 生成二维矩阵,编码时指定大小,不要生成了图片以后再进行缩放,这样会模糊导致识别失败
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
                    widthPix, heightPix, hints)
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            val pixels = IntArray(widthPix * heightPix)
            // The matrix is read as [x, y] and stored row by row; for widthPix 200, the module at
            // x 5, y 2 lands at index 2 * 200 + 5 = 405.
            for (y in 0 until heightPix) {
                for (x in 0 until widthPix) {
                    if (matrix[x, y]) {
                        // Opaque black for set modules, opaque white otherwise, in
                        // ARGB_8888.
                        pixels[y * widthPix + x] = Color.BLACK
                    } else {
                        pixels[y * widthPix + x] = Color.WHITE
                    }
                }
            }

            // 生成二维码图片的格式
            var bitmap: Bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix)
            if (logoBm != null) {
                val bitmapWithLogo = addLogo(bitmap, logoBm)
                if (bitmapWithLogo != null) {
                    // 已生成带Logo的新图时回收原图
                    if (bitmap != bitmapWithLogo) {
                        bitmap.recycle()
                    }
                    bitmap = bitmapWithLogo
                }
            }
            bitmap
        } catch (e: WriterException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 在二维码中间添加Logo图案
     */
    private fun addLogo(src: Bitmap?, logo: Bitmap?): Bitmap? {
        if (src == null) {
            return null
        }
        if (logo == null) {
            return src
        }
        // 获取图片的宽高
        val srcWidth = src.width
        val srcHeight = src.height
        val logoWidth = logo.width
        val logoHeight = logo.height
        // A null result here makes createQRImage keep the plain code without a logo.
        if (srcWidth == 0 || srcHeight == 0) {
            return null
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return src
        }
        // logo大小为二维码整体大小的1/5
        val scaleFactor = srcWidth * 1.0f / 5 / logoWidth
        var bitmap: Bitmap? = Bitmap.createBitmap(srcWidth, srcHeight, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap!!)
            canvas.drawBitmap(src, 0f, 0f, null)
            // The logo is first placed centered at its own size, and scaling about the canvas
            // center keeps it centered after shrinking.
            canvas.scale(scaleFactor, scaleFactor, (srcWidth / 2).toFloat(), (srcHeight / 2).toFloat())
            canvas.drawBitmap(logo, ((srcWidth - logoWidth) / 2).toFloat(), ((srcHeight - logoHeight) / 2).toFloat(), null)
            canvas.save(Canvas.ALL_SAVE_FLAG)
            canvas.restore()
        } catch (e: Exception) {
            // Any drawing failure returns null, so the caller falls back to the plain code.
            bitmap = null
            e.stackTrace
        }
        return bitmap
    }

    @JvmStatic
    fun decodeFromFile(context: Context, path: String): Result? {
        if (TextUtils.isEmpty(path)) {
            return null
        }
        var result: Result? = null
        try {
            val scanBitmap = ImgUtil.decodeFile(
                    path, context.resources.displayMetrics.widthPixels, context.resources.displayMetrics.heightPixels)
            var width: Int
            var height: Int
            var source: RGBLuminanceSource
            var binaryBitmap: BinaryBitmap
            var reader: QRCodeReader
            reader = QRCodeReader()
            val hints = HashMap<DecodeHintType, Any>()
            hints[DecodeHintType.CHARACTER_SET] = "utf-8"
            // A null bitmap throws here, and the general catch below turns that into a null
            // result.
            width = scanBitmap!!.width
            height = scanBitmap.height
            val pixels = IntArray(width * height)
            scanBitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            // RGBLuminanceSource turns the ARGB pixels into grayscale, and HybridBinarizer
            // thresholds it into black and white blocks for the reader.
            source = RGBLuminanceSource(width, height, pixels)
            binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            result = reader.decode(binaryBitmap, hints)
        } catch (e: NotFoundException) {
            e.printStackTrace()
        } catch (e: ChecksumException) {
            e.printStackTrace()
        } catch (e: FormatException) {
            e.printStackTrace()
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to decode the image.", e)
        }
        return result
    }
}
