package com.dorbevia.tracker.ui.rooms;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RoomListViewModel_HiltModules {
  private RoomListViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marker entry. Only the RoomListViewModel class key matters, and the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(RoomListViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Registers RoomListViewModel in the ViewModel map under the matching lazy class key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(RoomListViewModel.class)
    public abstract ViewModel binds(RoomListViewModel vm);
  }
}
