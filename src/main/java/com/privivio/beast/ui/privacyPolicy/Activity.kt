package com.privivio.beast.ui.privacyPolicy

/** Target of [com.privivio.beast.ApplicationComponent.inject]; it has no screen yet. */
class Activity : android.app.Activity()
