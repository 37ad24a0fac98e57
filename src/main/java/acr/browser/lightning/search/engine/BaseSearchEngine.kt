package acr.browser.lightning.search.engine

/**
 * A search engine, named by its title's string resource.
 */
open class BaseSearchEngine(val titleRes: Int)
