/*
 * Builds UserManagementViewModel objects from a single AppRepository Provider. get() resolves it
 * and calls newInstance, which calls the constructor; create wraps the constructor.
 */
package com.dorbevia.tracker.ui.users;

import com.dorbevia.tracker.repository.AppRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class UserManagementViewModel_Factory implements Factory<UserManagementViewModel> {
  private final Provider<AppRepository> repositoryProvider;

  public UserManagementViewModel_Factory(Provider<AppRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public UserManagementViewModel get() {
    // The repository is resolved again on each call, and a new view model is returned every time.
    return newInstance(repositoryProvider.get());
  }

  public static UserManagementViewModel_Factory create(
      Provider<AppRepository> repositoryProvider) {
    return new UserManagementViewModel_Factory(repositoryProvider);
  }

  public static UserManagementViewModel newInstance(AppRepository repository) {
    return new UserManagementViewModel(repository);
  }
}
