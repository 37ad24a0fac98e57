package acr.browser.lightning.search

import acr.browser.lightning.R
import acr.browser.lightning.search.engine.BaseSearchEngine
import javax.inject.Inject

/**
 * The search engines offered, in the order of the 1-based searchChoice preference.
 */
class SearchEngineProvider @Inject constructor() {

    fun provideAllSearchEngines(): List<BaseSearchEngine> = listOf(
        BaseSearchEngine(R.string.search_engine_google),
        BaseSearchEngine(R.string.search_engine_duckduckgo),
        BaseSearchEngine(R.string.search_engine_baidu),
        BaseSearchEngine(R.string.search_engine_naver)
    )
}
