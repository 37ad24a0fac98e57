package acr.browser.lightning.search.engine

import androidx.annotation.StringRes

/**
 * A search engine, named by its title.
 */
open class BaseSearchEngine(@StringRes val titleRes: Int)
