/*
 * Builds TrackViewModel objects for the Dagger graph. The constructor keeps two Providers; get()
 * pulls a LocationProvider and a TrackRepository from them and hands both to newInstance, which
 * calls the view model constructor. create is a static shortcut for the constructor.
 */
package com.dorbevia.tracker.ui;

import com.dorbevia.tracker.data.TrackRepository;
import com.dorbevia.tracker.location.LocationProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class TrackViewModel_Factory implements Factory<TrackViewModel> {
  private final Provider<LocationProvider> locationProvider;

  private final Provider<TrackRepository> repositoryProvider;

  public TrackViewModel_Factory(Provider<LocationProvider> locationProvider,
      Provider<TrackRepository> repositoryProvider) {
    this.locationProvider = locationProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public TrackViewModel get() {
    // Both Providers are asked again on every call, and a new view model is built each time, so
    // nothing is cached at this level.
    return newInstance(locationProvider.get(), repositoryProvider.get());
  }

  public static TrackViewModel_Factory create(Provider<LocationProvider> locationProvider,
      Provider<TrackRepository> repositoryProvider) {
    return new TrackViewModel_Factory(locationProvider, repositoryProvider);
  }

  /**
   * Arguments go to the TrackViewModel constructor in its own order. If that constructor changes,
   * this call, the get() call and the fields above must change together.
   */
  public static TrackViewModel newInstance(LocationProvider locationProvider,
      TrackRepository repository) {
    return new TrackViewModel(locationProvider, repository);
  }
}
