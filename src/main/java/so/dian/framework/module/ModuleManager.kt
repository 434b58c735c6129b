/*
 * Keeps one slot per module interface, filled when a module calls register during its init. Other
 * code reads these slots and may find null for any module that has not registered yet.
 */
package so.dian.framework.module

class ModuleManager private constructor() {
    var mainModule: IMainModule? = null
    var commonModule: ICommonModule? = null
    var configWifiModule: IConfigWifiModule? = null
    var boxTestModule: IBoxTestModule? = null
    var operatorModule: IOperatorModule? = null
    var powerModule: IPowerModule? = null
    var webModule: IWebModule? = null
    var payModule:IPayModule? = null


    /**
     * The checks run in this fixed order and stop at the first match, so a module that implements
     * two of these interfaces fills only one slot. addRouter runs even if no type matches, and a
     * second registration of the same type replaces the first.
     */
    fun register(module: IModule) {
        if (module is IMainModule) {
            mainModule = module
        } else if (module is ICommonModule) {
            commonModule = module
        } else if (module is IConfigWifiModule) {
            configWifiModule = module
        } else if (module is IOperatorModule) {
            operatorModule = module
        } else if (module is IBoxTestModule) {
            boxTestModule = module
        } else if (module is IWebModule) {
            webModule = module
        } else if (module is IPowerModule) {
            powerModule = module
        }else if (module is IPayModule){
            payModule = module
        }
        module.addRouter()
    }

    companion object {
        @JvmStatic
        val instance: ModuleManager = ModuleManager()
    }
}
