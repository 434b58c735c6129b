/*
 * Lets the user pick one of four environment types, or a custom address, and saves the choice both
 * to preferences and to the static fields of AppConfig. onCreate builds the view, wires the
 * listeners through initView, and then shows the current AppConfig state in the check boxes and
 * the text field. Tapping tvOk reads the checked box, stores the type and the address, and
 * finishes with RESULT_OK.
 */
package so.dian.framework.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import kotlinx.android.synthetic.main.activity_set_env.*

import so.dian.framework.R
import so.dian.framework.config.AppConfig
import so.dian.framework.constant.SP
import so.dian.framework.storage.PrefManager

class EnvSettingActivity : BaseActivity(), View.OnClickListener {
    companion object {
        @JvmField
        var ROUTE_PATH = "set_env"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_env)
        initView()
        // An ENV_TYPE outside 1 to 4 leaves every box unchecked.
        if (AppConfig.ENV_TYPE == 1) {
            cbXs.isChecked = true
        } else if (AppConfig.ENV_TYPE == 2) {
            cbCs.isChecked = true
        } else if (AppConfig.ENV_TYPE == 3) {
            cbYf.isChecked = true
        }else if(AppConfig.ENV_TYPE == 4 ) {
            cbCustom.isChecked = true
            etCustom.isEnabled = true
        }
        if(!TextUtils.isEmpty(AppConfig.ENV_CUSTOM_IP)) {
            etCustom.setText(AppConfig.ENV_CUSTOM_IP)
        }
    }


    override fun onClick(view: View) {
        when (view.id) {
            R.id.tvOk -> {
                // Stays 1 when no box is checked, for example after opening with an unknown type
                // and tapping OK at once.
                var newEnv = 1
                if (cbXs.isChecked)
                    newEnv = 1
                else if (cbCs.isChecked)
                    newEnv = 2
                else if (cbYf.isChecked)
                    newEnv = 3
                else if (cbCustom.isChecked)
                    newEnv = 4
                val spManager = PrefManager(this@EnvSettingActivity)
                val ip = etCustom.text.toString()
                // The type is saved before the address is handled. Picking type 4 with an empty
                // field clears the custom address and falls back to type 1.
                if (newEnv == 4 && TextUtils.isEmpty(ip)) newEnv = 1
                spManager.setInt(SP.ENV_TYPE, newEnv)
                if(newEnv == 4) {
                    if (!TextUtils.isEmpty(ip)) {
                        // Prefix a scheme when the user entered only a host
                        if (ip.startsWith("http://") || ip.startsWith("https://")) {
                            AppConfig.ENV_CUSTOM_IP = ip
                            spManager.setString(SP.ENV_CUSTOM_IP, ip)
                        } else {
                            AppConfig.ENV_CUSTOM_IP = "http://" + ip
                            spManager.setString(SP.ENV_CUSTOM_IP, "http://" + ip)
                        }
                    }
                }else{
                    AppConfig.ENV_CUSTOM_IP = null
                    spManager.remove(SP.ENV_CUSTOM_IP)
                }
                // The static type is updated only after the address is handled, so preferences and
                // AppConfig agree by the time the caller gets the result.
                AppConfig.ENV_TYPE = newEnv
                setResult(Activity.RESULT_OK, Intent())
                finish()
            }
        }
    }

    private fun initView() {
        tvOk.setOnClickListener(this)
        // Keeps the environment check boxes mutually exclusive
        val cbClick = View.OnClickListener {
            // A CheckBox toggles itself before this listener runs, so tapping an already checked
            // box would uncheck it. Setting it back to true keeps exactly one box checked after
            // any tap.
            if (it === cbCs) {
                cbCs.isChecked = true
                cbXs.isChecked = false
                cbYf.isChecked = false
                cbCustom.isChecked = false
            } else if (it === cbXs) {
                cbXs.isChecked = true
                cbCs.isChecked = false
                cbYf.isChecked = false
                cbCustom.isChecked = false
            } else if (it === cbYf) {
                cbYf.isChecked = true
                cbCs.isChecked = false
                cbXs.isChecked = false
                cbCustom.isChecked = false
            }else if(it === cbCustom) {
                cbYf.isChecked = false
                cbCs.isChecked = false
                cbXs.isChecked = false
                cbCustom.isChecked = true
            }
        }
        cbXs.setOnClickListener(cbClick)
        cbCs.setOnClickListener(cbClick)
        cbYf.setOnClickListener(cbClick)
        cbCustom.setOnClickListener(cbClick)
        cbCustom.setOnCheckedChangeListener { buttonView, isChecked ->  etCustom.isEnabled = isChecked }
    }
}
