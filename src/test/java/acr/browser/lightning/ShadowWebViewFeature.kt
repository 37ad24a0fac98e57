package acr.browser.lightning

import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric's WebView supports no feature; a test sets proxyOverride to take the SSL proxy list.
 */
@Implements(WebViewFeature::class)
object ShadowWebViewFeature {
    var proxyOverride = false

    @JvmStatic
    @Implementation
    fun isFeatureSupported(feature: String) = feature == WebViewFeature.PROXY_OVERRIDE && proxyOverride
}
