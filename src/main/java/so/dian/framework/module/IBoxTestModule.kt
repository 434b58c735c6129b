/*
 * Adds one call to IModule, the box-test scan, with no arguments.
 */
package so.dian.framework.module

interface IBoxTestModule : IModule {

    //盒子测试扫码
    fun scanCode()
}
