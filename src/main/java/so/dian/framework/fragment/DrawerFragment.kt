@file:Suppress("DEPRECATION")

package so.dian.framework.fragment

import android.app.Fragment

/**
 * Base of the menus WebActivity puts in its right drawer, one per app type.
 */
open class DrawerFragment : Fragment()
