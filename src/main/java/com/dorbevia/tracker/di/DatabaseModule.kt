/*
 * Hilt module that gives the whole app one Room database and hands its track DAO to any class that
 * injects it.
 */
package com.dorbevia.tracker.di

import android.content.Context
import androidx.room.Room
import com.dorbevia.tracker.data.TrackDao
import com.dorbevia.tracker.data.TrackDatabase
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    /**
     * Singleton, so all DAOs share one database; fallbackToDestructiveMigration drops and
     * recreates tables on a schema version change with no migration, erasing stored tracks.
     */
    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): TrackDatabase =
        Room.databaseBuilder(context, TrackDatabase::class.java, "dorbevia_track.db")
            .fallbackToDestructiveMigration()
            .build()

    /**
     * Not scoped: each injection calls trackDao() again, always on the single database instance.
     */
    @Provides
    fun provideDao(db: TrackDatabase): TrackDao = db.trackDao()
}
