package com.privivio.beast.ui.notification.list

/** Target of [com.privivio.beast.ApplicationComponent.inject]; it has no screen yet. */
class Activity : android.app.Activity()
