package so.dian.framework.module

/**
 * The module of the web screen (WebActivity); it adds nothing to IModule.
 */
interface IWebModule : IModule
