package com.dorbevia.tracker.ui.users;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UserManagementViewModel_HiltModules {
  private UserManagementViewModel_HiltModules() {
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Marker entry. The value true is constant, and the key is the UserManagementViewModel class.
     */
    @Provides
    @IntoMap
    @LazyClassKey(UserManagementViewModel.class)
    public static boolean provide() {
      return true;
    }
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts UserManagementViewModel into the ViewModel map under the same lazy class key as
     * KeyModule.
     */
    @Binds
    @IntoMap
    @LazyClassKey(UserManagementViewModel.class)
    public abstract ViewModel binds(UserManagementViewModel vm);
  }
}
