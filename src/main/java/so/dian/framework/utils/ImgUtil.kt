package so.dian.framework.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.media.ThumbnailUtils
import android.os.Environment
import android.util.Log
import android.view.View
import android.widget.ImageView

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.text.DecimalFormat

object ImgUtil {

    /**
     * Resolves to the object's simple class name and tags the directory-creation log lines below.
     */
    private var LOG_TAG = ImgUtil::class.java.simpleName


    /**
     * Creates the saved image directory if needed and returns its path,
     * or null if external storage is not mounted or an error occurs.
     */
    @JvmStatic
    fun getSavedImagePath(context: Context): String? {
        var imageDir: File?
        var path: String? = null
        // Only tries when external storage is mounted; otherwise the method returns null. Any
        // exception is printed and swallowed, which also leaves the result null.
        if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            try {
                val baseDir = Environment.getExternalStorageDirectory()
                if (baseDir != null) {
                    val basePath = baseDir.absolutePath
                    // The parent directory is created first because File.mkdir makes a single
                    // level and would fail for the nested images directory if its parent were
                    // absent.
                    var baseKongDir = File(basePath + File.separator + "xiaodian")
                    if (!(baseKongDir.exists() && baseKongDir.isDirectory)) {
                        val result = baseKongDir.mkdir()
                        Log.d(LOG_TAG, "Create saved image directory:" + result)
                    }
                    imageDir = File(basePath + File.separator + "xiaodian" + File.separator + "images")
                    if (!(imageDir.exists() && imageDir.isDirectory)) {
                        val result = imageDir.mkdir()
                        Log.d(LOG_TAG, "Create saved image directory:" + result)
                    }
                    // The path is returned whether or not either mkdir succeeded; the mkdir
                    // results are only logged.
                    path = imageDir.absolutePath
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return path
    }


    /**
     * Creates the edited image directory if needed and returns its path,
     * or null if the app's external files directory is unavailable.
     */
    @JvmStatic
    fun getEditedImagePath(context: Context): String? {
        var imageDir: File?
        var path: String? = null
        // getExternalFilesDir returns an app-specific directory, creating it if needed, or null
        // when shared storage is unavailable. That is why a single mkdir is enough for the child
        // here.
        val baseDir = context.getExternalFilesDir(null)
        if (baseDir != null) {
            val basePath = baseDir.absolutePath
            imageDir = File(basePath + File.separator + "editedImages")
            if (!(imageDir.exists() && imageDir.isDirectory)) {
                val result = imageDir.mkdir()
                Log.d(LOG_TAG, "Create edited image directory:" + result)
            }
            path = imageDir.absolutePath
        }
        return path
    }

    @JvmStatic
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Opaque drawables get RGB_565 (2 bytes per pixel, no alpha) and all others ARGB_8888 (4
        // bytes), so translucency is kept only where needed. A drawable with no intrinsic size
        // reports -1, which createBitmap rejects with an exception.
        val bitmap = Bitmap
                .createBitmap(
                        drawable.intrinsicWidth,
                        drawable.intrinsicHeight,
                        if (drawable.opacity != PixelFormat.OPAQUE)
                            Bitmap.Config.ARGB_8888
                        else
                            Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        // Without bounds the drawable would draw into its current bounds, possibly empty. Setting
        // them to the intrinsic size fills the whole bitmap, and the drawable keeps these bounds
        // afterwards.
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        drawable.draw(canvas)
        return bitmap
    }

    @JvmStatic
    fun copyFile(oldPath: String, newPath: String) {
        // Streams the source to newPath in 1444-byte chunks, creating or truncating the
        // destination. A missing source does nothing. Exceptions are printed and swallowed, so
        // callers cannot tell whether a copy happened.
        var inStream: InputStream? = null
        var fs: FileOutputStream? = null
        try {
            val oldfile = File(oldPath)
            if (oldfile.exists()) { //文件存在时
                inStream = FileInputStream(oldPath) //读入原文件
                fs = FileOutputStream(newPath)
                val buffer = ByteArray(1444)
                var byteread = 0
                var bytesum = 0
                byteread = inStream.read(buffer)
                while (byteread != -1) {
                    // Keeps a running byte total and prints it to standard output after each
                    // chunk.
                    bytesum += byteread //字节数 文件大小
                    println(bytesum)
                    fs.write(buffer, 0, byteread)
                    byteread = inStream.read(buffer)
                }
                inStream.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()

        } finally {
            try {
                if (inStream != null) inStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            try {
                if (fs != null) fs.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    @JvmStatic
    fun saveBitmap(bitmap: Bitmap, fileName: String): File? {
        // Any existing file at the path is deleted first, so the result holds only this bitmap.
        val f = File(fileName)
        if (f.exists()) {
            f.delete()
        }
        var out: FileOutputStream? = null
        try {
            out = FileOutputStream(f)
            // Writes a JPEG at quality 100, which stores no alpha channel. The Boolean result of
            // compress is ignored, so the file is returned even if encoding failed.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
            out!!.flush()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        } finally {

            if (out != null)
                try {
                    out.close()
                } catch (e: IOException) {
                    e.printStackTrace()

                }

        }
        return f
    }

    @JvmStatic
    fun getBitmapFromView(v: View): Bitmap {
        // Renders the view at its current laid-out size. A view not yet measured has width or
        // height 0, which createBitmap rejects.
        val returnedBitmap = Bitmap.createBitmap(v.width, v.height,
                Bitmap.Config.ARGB_8888)
        val c = Canvas(returnedBitmap)
        v.draw(c)
        return returnedBitmap
    }

    @JvmStatic
    fun makeSizeLimitBitmap(sourceBitmap: Bitmap, sizeLimit: Int,
                            format: Bitmap.CompressFormat): Bitmap? {
        var sourceBitmap: Bitmap? = sourceBitmap
        // The bitmap's byte count is compared with sizeLimit, but computeSampleSize treats that
        // same number as a pixel budget. Example: a 4000x3000 ARGB_8888 bitmap has 48,000,000
        // bytes. With sizeLimit 4,000,000, ceil(sqrt(12,000,000/4,000,000)) = 2, giving 2000x1500.
        // Running out of memory yields null, and the source bitmap is never recycled here.
        if (sourceBitmap!!.byteCount > sizeLimit) {
            try {
                val options = BitmapFactory.Options()

                // The Options object only carries the dimensions into the sample-size calculation;
                // nothing is decoded.
                options.outWidth = sourceBitmap.width
                options.outHeight = sourceBitmap.height

                var inSampleSize = ImgUtil.computeSampleSize(
                        options, -1, sizeLimit)

                // Passing false selects unfiltered, nearest-neighbour scaling.
                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, options.outWidth / inSampleSize,
                        options.outHeight / inSampleSize, false)

            } catch (error: OutOfMemoryError) {
                sourceBitmap = null
            }

        }

        return sourceBitmap
    }

    @JvmStatic
    fun decodeFile(path: String, containerWidth: Int, containerHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        // The first pass decodes only the bounds into outWidth and outHeight and allocates no
        // pixels. The second pass decodes at the chosen sample size. Example: a 4000x3000 file
        // with a 1080x1920 container gives a budget of 2,073,600 pixels.
        // sqrt(12,000,000/2,073,600) ≈ 2.41, which rounds up to 3 and then to sample size 4, so
        // the result is about 1000x750.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = ImgUtil.computeSampleSize(options, -1,
                containerWidth * containerHeight)
        options.inJustDecodeBounds = false
        // Null when the file is not an image or cannot be read.
        return BitmapFactory.decodeFile(path, options)
    }


    @JvmStatic
    fun computeSampleSize(options: BitmapFactory.Options, minSideLength: Int,
                          maxNumOfPixels: Int): Int {
        val initialSize = ImgUtil.computeInitialSampleSize(options,
                minSideLength, maxNumOfPixels)
        var roundedSize: Int
        // Rounds the initial size up to a power of two when it is at most 8, and to a multiple of
        // 8 above that. Examples: 3→4, 5→8, 9→16, 17→24.
        if (initialSize <= 8) {
            roundedSize = 1
            while (roundedSize < initialSize) {
                roundedSize = roundedSize shl 1
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8
        }
        return roundedSize
    }

    @JvmStatic
    private fun computeInitialSampleSize(options: BitmapFactory.Options,
                                         minSideLength: Int, maxNumOfPixels: Int): Int {
        // lowerBound is the smallest factor that brings w*h within maxNumOfPixels. upperBound is
        // the largest factor that keeps both sides at least minSideLength, or 128 when no minimum
        // side is given.
        val w = options.outWidth.toDouble()
        val h = options.outHeight.toDouble()
        val lowerBound: Int
        if (maxNumOfPixels < 0) {
            lowerBound = 1
        } else {
            lowerBound = Math.ceil(Math.sqrt(w * h / maxNumOfPixels)).toInt()
        }
        val upperBound: Int
        if (minSideLength < 0) {
            upperBound = 128
        } else {
            // Example: a 1000x600 image with minSideLength 100 gives min(10, 6) = 6.
            upperBound = Math.min(Math.floor(w / minSideLength),
                    Math.floor(h / minSideLength)).toInt()
        }
        // When the pixel budget demands more shrinking than the side limit allows, the pixel
        // budget wins. With no side limit, any lowerBound above 128 returns here.
        if (upperBound < lowerBound) {
            return lowerBound
        }

        return if (maxNumOfPixels < 0 && minSideLength < 0) {
            1
        } else if (minSideLength < 0) {
            lowerBound
        } else {
            upperBound
        }

    }

    @JvmStatic
    fun changeBrightness(imageView: ImageView, brightness: Int) {
        try {
            val matrix = ColorMatrix()
            // The 4x5 colour matrix is row-major. The fifth column adds brightness to R, G and B
            // in 0–255 channel units, with results clamped, while alpha passes through unchanged.
            // For example, +50 lifts a red of 220 to 255. The filter replaces any filter already
            // set on the ImageView.
            matrix.set(floatArrayOf(1f, 0f, 0f, 0f, brightness.toFloat(), 0f, 1f, 0f, 0f, brightness.toFloat(), 0f, 0f, 1f, 0f, brightness.toFloat(), 0f, 0f, 0f, 1f, 0f))
            imageView.colorFilter = ColorMatrixColorFilter(matrix)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    // 图片大小上限（MB）
    private var MAX_IMAGE_SIZE = 10

    @JvmStatic
    fun lagerThanSet(file: File?): Boolean {
        if (file != null) {
            // Integer division by 1 MiB truncates, so a file of 9.99 MiB gives 9 and is not too
            // large, while exactly 10 MiB or more is.
            return file.exists() && file.length().toInt() / (1024 * 1024) >= MAX_IMAGE_SIZE
        } else {
            // No file (saveBitmap failed) is not too large.
            return false
        }
    }

    @JvmStatic
    fun compressFile(context: Context, path: String): File? {
        try {
            var bitmap: Bitmap?
            val file = File(path)
            if (ImgUtil.lagerThanSet(file)) { // 压缩
                // Files at or over the limit get a budget of 1080x1920 = 2,073,600 pixels, and
                // smaller files get 800x800 = 640,000.
                bitmap = ImgUtil.decodeFile(path, 1080, 1920)
            } else { // 调整大小即可
                bitmap = ImgUtil.decodeFile(path, 800, 800)
            }
            // Orientation is read from the source file because the decoded bitmap carries no EXIF
            // data. Mirrored and transposed orientations leave the angle at 0, so they are not
            // rotated.
            val exifInterface = ExifInterface(path)
            val orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
            var rotationAngle = 0
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                rotationAngle = 90
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                rotationAngle = 180
            }
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                rotationAngle = 270
            }
            if (rotationAngle > 0 && bitmap != null) {
                val matrix = Matrix()
                matrix.postRotate(rotationAngle.toFloat())

                // A non-zero rotation always produces a new bitmap, filtered because the last
                // argument is true. The unrotated original is recycled to free its pixels once the
                // rotated copy exists.
                val rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.width, bitmap.height, matrix,
                        true)
                if (rotatedBitmap != null) {
                    bitmap.recycle()
                    bitmap = rotatedBitmap
                }
            }
            if (bitmap == null)
                return null

            // The millisecond timestamp keeps names distinct between calls. Files in the cache
            // directory may be removed by the system when space runs low.
            val fileName = context.cacheDir.toString() + "/item_image" + System.currentTimeMillis() + ".jpg"
            var f = ImgUtil.saveBitmap(bitmap, fileName)
            if (ImgUtil.lagerThanSet(f)) {
                // cutImage re-reads the JPEG just written to fileName, and saveBitmap then deletes
                // and overwrites that same file. A null f from a failed save counts as not too
                // large and is returned as null.
                val thumbImage = ImgUtil.cutImage(fileName)
                f = ImgUtil.saveBitmap(thumbImage, fileName)
                if (ImgUtil.lagerThanSet(f)) {
                    f = null
                }
            }
            return f
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }

    }

    @JvmStatic
    fun cutImage(path: String): Bitmap {
        val options: BitmapFactory.Options?
        options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        // Decodes at full resolution. When either side is 800 or more, extractThumbnail scales to
        // 4/5 of each side, keeping the aspect ratio, and recycles the input. The result has 64%
        // of the original pixels, so 2000x1500 becomes 1600x1200.
        var bitmap = BitmapFactory.decodeFile(path, options)
        if (bitmap.width >= 800 || bitmap.height >= 800) {
            bitmap = ThumbnailUtils.extractThumbnail(bitmap, bitmap.width * 4 / 5, bitmap.height * 4 / 5,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT)
        }
        return bitmap


    }

    @JvmStatic
    fun getLayoutParamByWidth(deviceWidth: Int, imgUrl: String): IntArray {
        var imgWidth = deviceWidth
        var imgHeight = deviceWidth

        // Takes the last path segment, with trailing empty parts dropped, and splits it on
        // underscores. Only a name with exactly three parts is parsed. The first two parts each
        // lose their last character and are read as integers, and non-numeric text throws
        // NumberFormatException. Other names give a deviceWidth square.
        val arrays = imgUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val imgNameArr = arrays[arrays.size - 1].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (imgNameArr.size == 3) {
            val currW = imgNameArr[0].substring(0, imgNameArr[0].length - 1).toInt().toFloat()
            val currH = imgNameArr[1].substring(0, imgNameArr[1].length - 1).toInt().toFloat()
            // Example: a segment "600a_400a_x.jpg" with deviceWidth 1080 gives a height of
            // 1080*400/600 = 720. For 100x1000 the height would be 10800, so it is capped at 4096
            // and the width becomes 0.1*4096 = 409.
            imgHeight = (deviceWidth * currH / currW).toInt()

            if (imgHeight > 4096) {
                imgHeight = 4096
                imgWidth = (currW / currH * 4096).toInt()
            } else {
                imgWidth = deviceWidth
            }
        }

        return intArrayOf(imgWidth, imgHeight)
    }

    @JvmStatic
    fun getLayoutParamByHeight(deviceHeight: Int, imgUrl: String): IntArray {
        var imgWidth = deviceHeight
        var imgHeight = deviceHeight

        val arrays = imgUrl.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val imgNameArr = arrays[arrays.size - 1].split("_".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        if (imgNameArr.size == 3) {
            val currW = imgNameArr[0].substring(0, imgNameArr[0].length - 1).toInt().toFloat()
            val currH = imgNameArr[1].substring(0, imgNameArr[1].length - 1).toInt().toFloat()
            // Example: 300x600 with deviceHeight 1000 gives a width of 500 and a height of 1000.
            // For 6000x100 at 500 the width would be 30000, so it becomes 4096 and the height 68.
            imgWidth = (deviceHeight * currW / currH).toInt()

            // Width is capped at 4096 with the aspect ratio kept.
            if (imgWidth > 4096) {
                imgWidth = 4096
                imgHeight = (currH / currW * 4096).toInt()
            } else {
                imgHeight = deviceHeight
            }
        }

        return intArrayOf(imgWidth, imgHeight)
    }


    //    取得文件大小
    @JvmStatic
    @Throws(Exception::class)
    fun getFileSize(file: File): Long {
        var size: Long = 0
        // For a regular file, available() reports the remaining bytes as an Int. A missing file is
        // created empty and 0 is returned, and createNewFile may throw IOException.
        if (file.exists()) {
            FileInputStream(file).use { fis ->
                size = fis.available().toLong()
            }
        } else {
            file.createNewFile()
            Log.e("获取文件大小", "文件不存在!")
        }
        return size
    }

    //  转换文件大小
    @JvmStatic
    fun formatFileSize(fileS: Long): String {
        // The "#.0" pattern always shows one decimal and drops a leading zero, with 1024-based
        // thresholds. Examples: 512 → "512.0B", 1536 → "1.5KB", 1048576 → "1.0MB". Zero alone
        // returns "0B" with no decimal.
        val df = DecimalFormat("#.0")
        var fileSizeString = ""
        val wrongSize = "0B"
        if (fileS == 0L) {
            return wrongSize
        }
        if (fileS < 1024) {
            fileSizeString = df.format(fileS.toDouble()) + "B"
        } else if (fileS < 1048576) {
            fileSizeString = df.format(fileS.toDouble() / 1024) + "KB"
        } else if (fileS < 1073741824) {
            fileSizeString = df.format(fileS.toDouble() / 1048576) + "MB"
        } else {
            fileSizeString = df.format(fileS.toDouble() / 1073741824) + "GB"
        }
        return fileSizeString
    }
}
