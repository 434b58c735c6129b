/*
 * Null-tolerant positional helpers that return null instead of throwing when a list or array is
 * null, empty or shorter than the requested position.
 */
package so.dian.common.utils

object ListUtils {

    @JvmStatic
    fun <T> getLast(dataList: List<T>?): T? {
        return if (dataList == null || dataList.isEmpty()) null else dataList[dataList.size - 1]
    }

    @JvmStatic
    fun <T> removeLast(dataList: MutableList<T>?): T? {
        // Removes the tail element, so the caller's list shrinks by one; a null or empty list is
        // left unchanged and yields null.
        return if (dataList == null || dataList.isEmpty()) null else dataList.removeAt(dataList.size - 1)
    }

    @JvmStatic
    fun <T> getFirst(dataList: List<T>?): T? {
        return if (dataList == null || dataList.isEmpty()) null else dataList[0]
    }

    @JvmStatic
    fun <T> getByIndex(dataList: Array<T>?, index: Int): T? {
        // An index at or beyond the size yields null: with size 3, index 3 gives null and index 2
        // gives the last element.
        return if (dataList == null || dataList.isEmpty())
            null
        else if (dataList.size > index) dataList[index] else null
    }

    @JvmStatic
    fun <T> getByIndex(dataList: List<T>?, index: Int): T? {
        return if (dataList == null || dataList.isEmpty())
            null
        else if (dataList.size > index) dataList[index] else null
    }

    @JvmStatic
    fun <T> isNotEmpty(dataList: List<T>): Boolean {
        return dataList.isNotEmpty()
    }

    @JvmStatic
    fun <T> isEmpty(dataList: List<T>): Boolean {
        return dataList.isEmpty()
    }
}
