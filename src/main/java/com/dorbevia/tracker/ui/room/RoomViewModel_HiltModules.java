/*
 * Registers RoomViewModel with Hilt's view model lookup. KeyModule, in the activity-retained
 * component, lists the class in the key set. BindsModule, in the ViewModel component, maps the
 * same key to the concrete RoomViewModel as a ViewModel.
 */
package com.dorbevia.tracker.ui.room;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoomViewModel_HiltModules {
  private RoomViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RoomViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value true is a marker; the map key alone signals that RoomViewModel is registered.
      return true;
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must equal the one in KeyModule, or the listed class would have no matching binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RoomViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(RoomViewModel vm);
  }
}
