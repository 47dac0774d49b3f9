/*
 * Registers UserManagementViewModel with Hilt's view model lookup. KeyModule, installed in the
 * activity-retained component, adds the class key to the key set. BindsModule, installed in the
 * ViewModel component, binds the concrete UserManagementViewModel under the same key as a
 * ViewModel.
 */
package com.dorbevia.tracker.ui.users;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class UserManagementViewModel_HiltModules {
  private UserManagementViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(UserManagementViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the UserManagementViewModel key counts here; the value true is a placeholder.
      return true;
    }
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * The key must match KeyModule's entry, so the class found in the key set resolves to this
     * binding.
     */
    @Binds
    @IntoMap
    @LazyClassKey(UserManagementViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(UserManagementViewModel vm);
  }
}
