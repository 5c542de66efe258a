/*
 * Singleton Dagger component that Application.onCreate builds from an ApplicationModule instance
 * and keeps in its companion. The listed modules supply its bindings, and each screen or Injector
 * calls the inject overload for its own type to receive its fields.
 */
package com.privivio.beast

import com.privivio.beast.ui.main.MainActivity
import dagger.Component
import javax.inject.Singleton

@Singleton
@Component(
        modules = [
            ApplicationModule::class,
            ApiModule.Declarations::class,
            Initializer.Declarations::class,
            ApplicationModule.Declarations::class,
            SystemModule.Declarations::class,
            NotificationModule.Declarations::class
        ]
)
interface ApplicationComponent {

    /**
     * Dagger picks the overload by the argument's static type and injects only members visible to
     * that type.
     */
    fun inject(mainActivity: MainActivity)

    fun inject(injector: Injector)

    fun inject(activity: com.privivio.beast.ui.notification.list.Activity)

    fun inject(activity: com.privivio.beast.ui.privacyPolicy.Activity)

    fun inject(activity: com.privivio.beast.ui.notification.settings.Activity)

    fun inject(activity: com.privivio.beast.ui.preview.image.Activity)

    fun inject(activity: com.privivio.beast.ui.preview.video.Activity)
}
