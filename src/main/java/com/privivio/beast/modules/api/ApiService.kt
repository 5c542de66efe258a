/*
 * Fetches portal JSON over Retrofit and converts it with the shared Jackson mapper. fetchJson
 * builds a new Retrofit on every call from the current preferred address, so a changed portal
 * address applies to the next fetch. fetchData is inline and reified so callers can name the
 * target type, as in fetchData<Header>(endpoints.header). Results come back as RxJava Singles,
 * left unscheduled for the caller to subscribe on.
 */
package com.privivio.beast.modules.api

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonTypeRef
import com.privivio.beast.modules.system.SystemService
import io.reactivex.Single
import javax.inject.Inject
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

/** Fetches JSON documents from the portal. */
@Singleton
class ApiService @Inject constructor(
        private val retrofitBuilder: Retrofit.Builder,
        private val systemService: SystemService,
        @PublishedApi internal val objectMapper: ObjectMapper
) {

    /** The portal's endpoints, relative to its address. */
    class Endpoints {
        val userProfile = "api/user/profile"
        val skin = "api/branding/skin"
        val header = "api/header"
        val appSettings = "api/app/settings"
    }

    private interface Api {
        @GET
        fun get(@Url url: String): Single<JsonNode>
    }

    /**
     * Endpoint paths are relative, so Retrofit resolves them against the base URL set in
     * fetchJson.
     */
    val endpoints = Endpoints()

    @PublishedApi
    internal fun fetchJson(endpoint: String): Single<JsonNode> =
            retrofitBuilder.baseUrl(systemService.preferredUrl!!.toString()).build()
                    .create(Api::class.java).get(endpoint)

    /** GETs the endpoint and reads its JSON as [T]. */
    inline fun <reified T> fetchData(endpoint: String): Single<T> =
            fetchJson(endpoint).map { objectMapper.convertValue(it, jacksonTypeRef<T>()) }
}
