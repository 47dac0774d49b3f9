/*
 * Marks the application class for Hilt so dependencies can be injected app-wide.
 */
package com.dorbevia.tracker

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class DorbeViaApplication : Hilt_DorbeViaApplication()
