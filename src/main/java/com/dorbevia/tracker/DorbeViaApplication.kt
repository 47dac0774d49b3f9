package com.dorbevia.tracker

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp
class DorbeViaApplication : Application()
