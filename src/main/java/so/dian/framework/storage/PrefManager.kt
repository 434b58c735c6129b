/*
 * Wraps a SharedPreferences file with typed getters and setters that fall back to fixed defaults,
 * and stores arbitrary objects as Base64 text of their Java serialization. Each typed setter opens
 * its own editor, makes one change and hands it to save, so every write is a separate transaction.
 * The object methods write synchronously instead. Both constructors leave mPref set, either to the
 * supplied preferences or to a private file named after the package.
 */
package so.dian.framework.storage

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.text.TextUtils
import android.util.Base64

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

class PrefManager {

    /**
     * Backing store for every method here; it is internal and mutable, so other code in the module
     * can read or replace it.
     */
    internal var mPref: SharedPreferences

    /**
     * A null pref falls back to the same package-named private file that the one-argument
     * constructor opens.
     */
    constructor(context: Context, pref: SharedPreferences?) {
        if (pref != null) {
            mPref = pref
        } else {
            mPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        }
    }

    constructor(context: Context) {
        mPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
    }

    fun remove(key: String) {
        val editor = mPref.edit()
        editor.remove(key)
        save(editor)
    }

    /**
     * A missing key yields an empty string rather than null.
     */
    fun getString(key: String): String {
        return mPref.getString(key, "")!!
    }

    fun setString(key: String, value: String) {
        val editor = mPref.edit()
        editor.putString(key, value)
        save(editor)
    }

    /**
     * A missing key yields 0; use the two-argument overload when 0 is a meaningful stored value.
     */
    fun getInt(key: String): Int {
        return mPref.getInt(key, 0)
    }

    fun getInt(key: String, defaultVal: Int): Int {
        return mPref.getInt(key, defaultVal)
    }

    fun setInt(key: String, value: Int) {
        val editor = mPref.edit()
        editor.putInt(key, value)
        save(editor)
    }

    fun getLong(key: String): Long {
        return mPref.getLong(key, 0)
    }

    fun setLong(key: String, value: Long) {
        val editor = mPref.edit()
        editor.putLong(key, value)
        save(editor)
    }

    fun getFloat(key: String): Float {
        return mPref.getFloat(key, 0f)
    }

    fun setFloat(key: String, value: Float) {
        val editor = mPref.edit()
        editor.putFloat(key, value)
        save(editor)
    }

    fun getBoolean(key: String): Boolean {
        return mPref.getBoolean(key, false)
    }

    fun getBoolean(key: String, defaultVal: Boolean): Boolean {
        return mPref.getBoolean(key, defaultVal)
    }

    fun setBoolean(key: String, value: Boolean) {
        val editor = mPref.edit()
        editor.putBoolean(key, value)
        save(editor)
    }

    /**
     * Serializes obj with ObjectOutputStream and stores the result as Base64 text. obj must be
     * Serializable, otherwise writeObject throws an IOException and the method returns false
     * without changing the key. A null obj removes the key instead. This uses commit, so it blocks
     * until the value is written.
     */
    fun saveObject(key: String, obj: Any?): Boolean {
        val editor = mPref.edit()
        if (obj == null) {
            editor.remove(key)
            editor.commit()
        } else {
            val bos = ByteArrayOutputStream()
            try {
                val oos = ObjectOutputStream(bos)
                oos.writeObject(obj)
                val strBase64 = String(Base64.encode(bos.toByteArray(), Base64.DEFAULT))
                editor.putString(key, strBase64)
                editor.commit()

                bos.close()
                oos.close()
            } catch (e: IOException) {
                e.printStackTrace()
                return false
            }

        }
        return true
    }

    /**
     * Reverses saveObject. A missing or empty entry gives null, and any decode or deserialization
     * exception is printed and also gives null, so callers cannot tell absence from a bad entry.
     */
    fun getObject(key: String): Any? {
        val objectVal: Any?
        val productBase64 = mPref.getString(key, null)

        if (TextUtils.isEmpty(productBase64)) {
            objectVal = null
        } else {

            val bais = ByteArrayInputStream(Base64.decode(productBase64!!.toByteArray(), Base64.DEFAULT))
            try {
                val ois = ObjectInputStream(bais)
                objectVal = ois.readObject()
                ois.close()
                bais.close()
            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }

        }
        return objectVal
    }

    /**
     * apply writes in the background; commit is used on SDK levels before GINGERBREAD.
     */
    private fun save(editor: SharedPreferences.Editor) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            editor.apply()
        } else {
            editor.commit()
        }
    }
}
