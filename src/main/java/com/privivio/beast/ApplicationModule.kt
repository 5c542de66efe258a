package com.privivio.beast

import dagger.Lazy
import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.privivio.beast.modules.common.TimeHelper
import com.privivio.beast.modules.system.SystemService
import com.privivio.beast.ui.main.MainActivityContract
import com.privivio.beast.ui.main.MainActivityPresenter
import com.privivio.beast.ui.main.webview.WebViewClient
import com.privivio.beast.ui.main.webview.WebViewContract
import dagger.Binds
import dagger.Module
import dagger.Provides
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.jackson.JacksonConverterFactory

/**
 * Dagger module to provide essential application dependencies including:
 *  - an Application object (context)
 *  - Preferences
 *  - Retrofit2
 *  - ObjectMapper
 *  - OkHttpClient
 *  - Picasso
 *
 */
@Module
open class ApplicationModule(private val application: Application) {

    /** This interface declares methods to bind an interface/abstract class to its implementation  */
    @Module
    interface Declarations {

        @Binds
        fun bindsMainActivityPresenter(mainActivityPresenter: MainActivityPresenter):
                MainActivityContract.Presenter

        @Binds
        fun bindsWebViewPresenter(mainActivityPresenter: MainActivityPresenter):
                WebViewContract.Presenter

        @Binds
        fun bindsWebViewView(webViewClient: WebViewClient): WebViewContract.View

        @Binds
        @Named("context")
        fun bindsContext(@Named("application") application: Application): Context
    }

    /**
     * Provides the application itself.
     */
    @Provides
    @Named("application")
    @Singleton
    fun providesApplication(): Application {
        return application
    }

    /**
     * Provides custom default preferences to access and modify state related to the app.
     */
    @Provides
    @Singleton
    fun providesSharedPreferences(@Named("application") application: Application)
            : SharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(application)

    /**
     * Provides custom ObjectMapper to convert/serialize/deserialize objects to/from JSON.
     */
    @Provides
    @Singleton
    fun provideObjectMapper(): ObjectMapper {
        // Unknown JSON fields are ignored, so extra server fields don't break parsing. Empty
        // strings become null objects. Dates are written as text in TimeHelper.DEFAULT_TIMEZONE
        // instead of epoch numbers.
        return ObjectMapper()
                .registerKotlinModule()
                .setTimeZone(TimeHelper.DEFAULT_TIMEZONE)
                .configure(
                        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
                        false
                )
                .configure(
                        SerializationFeature.FAIL_ON_EMPTY_BEANS,
                        false
                )
                /* Allow conversion of empty strings to objects */
                .configure(
                        DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT,
                        true
                )
                /* Prevent new ObjectMapper to include timestamps by default */
                .configure(
                        SerializationFeature.WRITE_DATES_AS_TIMESTAMPS,
                        false
                )
    }

    /**
     * Provide an [Picasso.Builder] instance to be custom built.
     * It downloads images through the given [OkHttpClient].
     */
    @Provides
    @Singleton
    open fun providePicassoBuilder(
            @Named("context") context: Context,
            okHttpClient: OkHttpClient
    ): Picasso.Builder {
        // Image downloads go through the shared client, so they get the same interceptor and
        // timeouts as API calls.
        return Picasso.Builder(context)
                .downloader(OkHttp3Downloader(okHttpClient))
    }

    /**
     * Provides an [Picasso] instance used to load, resize and transform images.
     */
    @Provides
    @Singleton
    fun providePicasso(picassoBuilder: Picasso.Builder): Picasso {
        return picassoBuilder.build()
    }

    /**
     * Open so a subclass of this module can supply a different client builder.
     */
    @Provides
    @Singleton
    open fun provideOkHttpClientBuilder(interceptor: Interceptor): OkHttpClient.Builder {
        // The interceptor is added before the timeouts. All three timeouts are set to
        // REQUEST_TIMEOUT_MILLISECONDS.
        return OkHttpClient.Builder()
                .addInterceptor(interceptor)
                // Timeout for establishing connections. 0 - no timeout.
                .connectTimeout(
                        REQUEST_TIMEOUT_MILLISECONDS,
                        TimeUnit.MILLISECONDS
                )
                // Timeout for reads. 0 - no timeout.
                .readTimeout(
                        REQUEST_TIMEOUT_MILLISECONDS,
                        TimeUnit.MILLISECONDS
                )
                // Timeout for writes. 0 - no timeout.
                .writeTimeout(
                        REQUEST_TIMEOUT_MILLISECONDS,
                        TimeUnit.MILLISECONDS
                )
    }

    @Provides
    @Singleton
    fun provideOkHttpClient(builder: OkHttpClient.Builder): OkHttpClient {
        return builder.build()
    }

    @Provides
    @Singleton
    fun provideInterceptor(
            systemService: Lazy<SystemService>,
            @Named("context") context: Context
    ): Interceptor {
        return ProvideInterceptor(systemService, context)
    }

    /**
     * Not scoped, so each injection gets a fresh Builder. A caller can set its own base URL
     * without affecting others, while the client and mapper stay shared singletons.
     */
    @Provides
    fun provideRetrofit(
            okHttpClient: OkHttpClient,
            objectMapper: ObjectMapper
    ): Retrofit.Builder {
        return Retrofit.Builder()
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(okHttpClient)
    }

    companion object {
        /**
         * 120 * 1000 = 120000 ms, which is two minutes per connect, read or write.
         */
        const val REQUEST_TIMEOUT_MILLISECONDS: Long = 120 * 1000L
    }
}
