/*
 * Starts Koin with the app context and the application module as the process starts, before any
 * screen asks Koin for an object.
 */
package calvetra.suhomiro.vin_decoder

import android.app.Application
import calvetra.suhomiro.vin_decoder.di.application
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Application: starts Koin with the app's module
 *
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@App)
            modules(application)
        }
    }
}
