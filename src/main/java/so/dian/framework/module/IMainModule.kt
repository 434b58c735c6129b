/*
 * Adds one call to IModule, opening a page from a url string.
 */
package so.dian.framework.module

interface IMainModule : IModule {

    //打开H5页面(WebActivity)
    fun openWeb(url: String)
}
