package com.privivio.beast

/** Target of [ApplicationComponent.inject]; it has no injected members yet. */
class Injector
