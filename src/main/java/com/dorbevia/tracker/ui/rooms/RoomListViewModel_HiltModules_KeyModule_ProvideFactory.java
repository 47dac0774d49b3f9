package com.dorbevia.tracker.ui.rooms;

import dagger.internal.Factory;

public final class RoomListViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    // Stateless: this always returns KeyModule.provide(), which is true.
    return provide();
  }

  public static RoomListViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RoomListViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization runs once, so every caller of create() shares a single instance.
   */
  private static final class InstanceHolder {
    private static final RoomListViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RoomListViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
