/*
 * Builds RoomViewModel objects from five Providers: a SavedStateHandle, an AppRepository, a
 * SessionManager, a RoomSessionStore and a Context. get() resolves all five in a fixed order and
 * forwards them to newInstance, which passes them unchanged to the RoomViewModel constructor.
 * create offers the same construction as a static method.
 */
package com.dorbevia.tracker.ui.room;

import android.content.Context;

import androidx.lifecycle.SavedStateHandle;

import com.dorbevia.tracker.data.SessionManager;
import com.dorbevia.tracker.repository.AppRepository;
import com.dorbevia.tracker.session.RoomSessionStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class RoomViewModel_Factory implements Factory<RoomViewModel> {
  /**
   * The SavedStateHandle comes from the ViewModel component rather than from an application-wide
   * binding, so each view model receives the handle tied to its own owner.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<AppRepository> repositoryProvider;

  private final Provider<SessionManager> sessionManagerProvider;

  private final Provider<RoomSessionStore> storeProvider;

  /**
   * The Context Provider is the last constructor argument, and newInstance forwards it as
   * appContext.
   */
  private final Provider<Context> appContextProvider;

  public RoomViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<RoomSessionStore> storeProvider,
      Provider<Context> appContextProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.repositoryProvider = repositoryProvider;
    this.sessionManagerProvider = sessionManagerProvider;
    this.storeProvider = storeProvider;
    this.appContextProvider = appContextProvider;
  }

  @Override
  public RoomViewModel get() {
    // Resolution order is savedStateHandle, repository, sessionManager, store, then appContext,
    // matching newInstance's parameters. Every call resolves all five again and builds a new
    // RoomViewModel.
    return newInstance(savedStateHandleProvider.get(), repositoryProvider.get(), sessionManagerProvider.get(), storeProvider.get(), appContextProvider.get());
  }

  public static RoomViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<AppRepository> repositoryProvider,
      Provider<SessionManager> sessionManagerProvider, Provider<RoomSessionStore> storeProvider,
      Provider<Context> appContextProvider) {
    return new RoomViewModel_Factory(savedStateHandleProvider, repositoryProvider, sessionManagerProvider, storeProvider, appContextProvider);
  }

  /**
   * The five parameters are positional and must line up with the RoomViewModel constructor.
   * Reordering any of them means updating the constructor, create, get() and this method together.
   */
  public static RoomViewModel newInstance(SavedStateHandle savedStateHandle,
      AppRepository repository, SessionManager sessionManager, RoomSessionStore store,
      Context appContext) {
    return new RoomViewModel(savedStateHandle, repository, sessionManager, store, appContext);
  }
}
