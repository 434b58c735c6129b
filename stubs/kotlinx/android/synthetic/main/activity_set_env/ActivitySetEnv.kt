// Stand-in for the Kotlin Android Extensions synthetic views of layout activity_set_env (the
// compiler plugin that made them does not run under Maven): each looks its view up by id.
package kotlinx.android.synthetic.main.activity_set_env

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import so.dian.framework.R

val Activity.cbXs: CheckBox get() = findViewById(R.id.cbXs)
val Activity.cbCs: CheckBox get() = findViewById(R.id.cbCs)
val Activity.cbYf: CheckBox get() = findViewById(R.id.cbYf)
val Activity.cbCustom: CheckBox get() = findViewById(R.id.cbCustom)
val Activity.etCustom: EditText get() = findViewById(R.id.etCustom)
val Activity.tvOk: TextView get() = findViewById(R.id.tvOk)
