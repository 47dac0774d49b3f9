package com.dorbevia.tracker.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class TrackViewModel_HiltModules {
  private TrackViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The map value true carries no data. The entry only registers TrackViewModel's class as a
     * key.
     */
    @Provides
    @IntoMap
    @LazyClassKey(TrackViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds TrackViewModel to the ViewModel map under the same lazy class key that KeyModule uses.
     */
    @Binds
    @IntoMap
    @LazyClassKey(TrackViewModel.class)
    public abstract ViewModel binds(TrackViewModel vm);
  }
}
