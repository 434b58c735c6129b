/*
 * Dialog click listener whose onClick takes no action for any button.
 */
package so.dian.framework.activity

import android.content.DialogInterface

internal object PingDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {

    }
}
