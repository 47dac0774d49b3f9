/*
 * Hilt module that builds the app's location provider from the application context.
 */
package com.dorbevia.tracker.location

import android.content.Context
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object LocationModule {

    /**
     * Singleton scope gives every injection point the same LocationProvider; the application
     * context keeps it from holding an activity.
     */
    @Provides
    @Singleton
    fun provideLocationProvider(
        @ApplicationContext context: Context
    ): LocationProvider {
        return LocationProvider(context)
    }
}
