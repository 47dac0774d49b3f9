/*
 * Builds RoomListViewModel objects. The constructor keeps Providers for AppRepository and
 * SessionManager; get() resolves both and hands them to newInstance, which calls the
 * RoomListViewModel constructor. create is the static wrapper around the constructor.
 */
package com.dorbevia.tracker.ui.rooms;

import com.dorbevia.tracker.data.SessionManager;
import com.dorbevia.tracker.repository.AppRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoomListViewModel_Factory implements Factory<RoomListViewModel> {
  private final Provider<AppRepository> repositoryProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public RoomListViewModel_Factory(Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public RoomListViewModel get() {
    // Each call asks both Providers again and returns a new RoomListViewModel.
    return newInstance(repositoryProvider.get(), sessionManagerProvider.get());
  }

  public static RoomListViewModel_Factory create(Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new RoomListViewModel_Factory(repositoryProvider, sessionManagerProvider);
  }

  /**
   * The argument order follows the RoomListViewModel constructor and must change along with it.
   */
  public static RoomListViewModel newInstance(AppRepository repository,
      SessionManager sessionManager) {
    return new RoomListViewModel(repository, sessionManager);
  }
}
