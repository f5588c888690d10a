// Stand-in for the host app: the Android application context that the host hands to the library.
package kit.base

import android.content.Context

class AppHost(private val context: Context) {
    init {
        instance = this
    }

    fun getContext() = context

    companion object {
        private var instance: AppHost? = null

        @JvmStatic
        fun getInstance(): AppHost = instance ?: throw IllegalStateException("The host has not made an AppHost")
    }
}
