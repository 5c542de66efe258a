/*
 * Loads the portal header once through ApiService and keeps it in a shared singleton. Other code
 * reads the sections and dashboard address from it.
 */
package com.privivio.beast.modules.common

import com.privivio.beast.modules.api.ApiService
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton

/** The portal's header: its sections and the dashboard's address, null until loaded. */
@Singleton
class HeaderModel @Inject constructor(private val api: ApiService) {

    class Section(val uri: String, private val active: Boolean) {
        fun isActive() = active
    }

    class Header(
            val dashboardUri: String?,
            val home: Section,
            val search: Section,
            val notifications: Section,
            val help: Section
    )

    /**
     * Written only by a successful load, so a failed load keeps the previous header, or null if
     * none was ever loaded.
     */
    var header: Header? = null
        private set

    val dashboardUri: String?
        get() = header?.dashboardUri

    /**
     * doOnSuccess stores the header before subscribers receive it, so their callbacks can already
     * read header.
     */
    fun load(): Single<Header> =
            api.fetchData<Header>(api.endpoints.header).doOnSuccess { header = it }
}
