/*
 * Registers RoomListViewModel with Hilt's view model lookup through two modules keyed by the
 * class. The activity-retained module puts the key into the key set. The ViewModel-component
 * module binds RoomListViewModel under that key as a ViewModel.
 */
package com.dorbevia.tracker.ui.rooms;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoomListViewModel_HiltModules {
  private RoomListViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RoomListViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean value is unused as data; the key in the map is what records this view model.
      return true;
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * This key must stay identical to KeyModule's key so the key set and the binding map agree for
     * RoomListViewModel.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RoomListViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RoomListViewModel vm);
  }
}
