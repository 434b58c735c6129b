/*
 * Holds a bucket's id, name and cover path, plus a size count that starts at 1.
 */
package so.dian.framework.bean

class Album(val bucketId: String?, val bucketName: String?, val cover: String?) {

    var size = 1

    private fun sortOrder(): String {
        val ad = " DESC"//asc desc
        return "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end$ad, _id$ad"
    }

    override fun equals(other: Any?): Boolean {
        // Two albums match when their bucketId values are equal, and a null bucketId matches only
        // another null one.
        return if (this === other) true else if (other is Album) if (other.bucketId != null) other.bucketId == bucketId else bucketId == null else false
    }

    companion object {
        private val TAG = "Album"
    }
}
