/*
 * Wraps an empty Dagger module interface in an otherwise memberless class.
 */
package com.privivio.beast

import dagger.Module

class SystemModule {

    /** Bindings of this part; its classes are built through their @Inject constructors. */
    @Module
    interface Declarations
}
