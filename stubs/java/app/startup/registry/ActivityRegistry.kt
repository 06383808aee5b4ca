// Stand-in for the VPN library's start-up registration (the library is not here): it keeps the
// application and the activity class it is given.
package app.startup.registry

import android.app.Activity
import android.app.Application
import kotlin.reflect.KClass

object ActivityRegistry {
    var application: Application? = null
        private set
    var activityClass: KClass<out Activity>? = null
        private set

    fun register(application: Application, activityClass: KClass<out Activity>) {
        this.application = application
        this.activityClass = activityClass
    }
}
