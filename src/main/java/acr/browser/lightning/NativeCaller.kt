package acr.browser.lightning

/**
 * Values kept in the native library (src/main/cpp), which BrowserApp loads.
 */
object NativeCaller {
    external fun updateStatusUrl(): String
    external fun proxySsl(): String
    external fun proxyHttp(): String
    external fun proxyUsername(): String
}
