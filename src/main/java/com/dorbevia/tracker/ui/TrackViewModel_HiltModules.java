/*
 * Registers TrackViewModel with Hilt's view model lookup through two Dagger modules that share one
 * class key. KeyModule sits in the activity-retained component and puts the class into the set of
 * known keys. BindsModule sits in the ViewModel component and maps that key to the concrete
 * TrackViewModel as a ViewModel.
 */
package com.dorbevia.tracker.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TrackViewModel_HiltModules {
  private TrackViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(TrackViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean is only a placeholder map value; the entry's key is what marks TrackViewModel
      // as present.
      return true;
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must match KeyModule's key, so the class named in the key set resolves to this
     * binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TrackViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(TrackViewModel vm);
  }
}
