package com.example

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration, so it initialises on its first getInstance call.
 */
class TerminkoApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
