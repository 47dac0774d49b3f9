package com.dorbevia.tracker.ui.room;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoomViewModel_HiltModules {
  private RoomViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * The true value is only a marker. The class key is what registers RoomViewModel.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RoomViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Maps RoomViewModel into the ViewModel map under the same lazy key as KeyModule.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RoomViewModel.class)
    public abstract ViewModel binds(RoomViewModel vm);
  }
}
