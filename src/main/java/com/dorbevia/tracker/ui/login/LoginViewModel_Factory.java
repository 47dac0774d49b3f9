/*
 * Builds LoginViewModel objects for the Dagger graph. The constructor stores Providers for
 * AppRepository and SessionManager; get() resolves both and passes them to newInstance, which
 * calls the LoginViewModel constructor. create wraps the constructor as a static entry point.
 */
package com.dorbevia.tracker.ui.login;

import com.dorbevia.tracker.data.SessionManager;
import com.dorbevia.tracker.repository.AppRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<AppRepository> repositoryProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  public LoginViewModel_Factory(Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    this.repositoryProvider = repositoryProvider;
    this.sessionManagerProvider = sessionManagerProvider;
  }

  @Override
  public LoginViewModel get() {
    // The repository is resolved before the session manager. Each call yields a fresh view model,
    // and nothing is held between calls.
    return newInstance(repositoryProvider.get(), sessionManagerProvider.get());
  }

  public static LoginViewModel_Factory create(Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider) {
    return new LoginViewModel_Factory(repositoryProvider, sessionManagerProvider);
  }

  /**
   * The parameter order follows the LoginViewModel constructor. Any change there must be mirrored
   * here and in get().
   */
  public static LoginViewModel newInstance(AppRepository repository,
      SessionManager sessionManager) {
    return new LoginViewModel(repository, sessionManager);
  }
}
