/*
 * Declares the app's dependency-injection component tree as nested Dagger component and
 * subcomponent types. SingletonC is the root @Component. Each builder module names one
 * subcomponent and binds that subcomponent's Builder to the matching builder interface. A
 * component becomes the parent of each subcomponent whose builder module it installs. The tree is
 * SingletonC over ActivityRetainedC and ServiceC, ActivityRetainedC over ViewModelC and ActivityC,
 * ActivityC over ViewC and FragmentC, and FragmentC over ViewWithFragmentC. A child can only be
 * built through its parent's builder, so the parent must exist first, and the child sees all of
 * its ancestors' bindings.
 */
package cy.hexor.furumi;

import cy.hexor.furumi.di.NetworkModule;
import cy.hexor.furumi.di.RepositoryModule;
import cy.hexor.furumi.di.StorageModule;
import cy.hexor.furumi.offline.OfflineDownloadJobService_GeneratedInjector;
import cy.hexor.furumi.playback.FurumiPlaybackService_GeneratedInjector;
import cy.hexor.furumi.ui.login.LoginViewModel_HiltModules;
import cy.hexor.furumi.ui.player.PlayerViewModel_HiltModules;
import cy.hexor.furumi.ui.profile.ProfileViewModel_HiltModules;

import dagger.Binds;
import dagger.Component;
import dagger.Module;
import dagger.Subcomponent;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.FragmentComponent;
import dagger.hilt.android.components.ServiceComponent;
import dagger.hilt.android.components.ViewComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.components.ViewWithFragmentComponent;
import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.flags.HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.HiltViewModelFactory;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_DefaultViewModelFactories_ActivityModule;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint;
import dagger.hilt.android.internal.lifecycle.HiltWrapper_HiltViewModelFactory_ViewModelModule;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivityRetainedComponentManager_LifecycleModule;
import dagger.hilt.android.internal.managers.HiltWrapper_ActivitySavedStateHandleModule;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.android.internal.managers.ViewComponentManager;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.HiltWrapper_ActivityModule;
import dagger.hilt.components.SingletonComponent;
import dagger.hilt.internal.GeneratedComponent;

import jakarta.inject.Singleton;

public final class FurumiApplication_HiltComponents {
  /**
   * The private constructor stops instantiation, so the class serves only as a namespace for the
   * nested components and modules.
   */
  private FurumiApplication_HiltComponents() { }

  /**
   * This is a leaf of the tree, installed by FragmentC through ViewWithFragmentCBuilderModule. It
   * adds no modules, so it sees only bindings inherited from FragmentC and the components above
   * it.
   */
  @Subcomponent
  public abstract static class ViewWithFragmentC implements ViewWithFragmentComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewWithFragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC. Installing ViewWithFragmentCBuilderModule lets it create
   * ViewWithFragmentC, and it implements the view-with-fragment builder entry point, so that
   * builder can be reached from a FragmentC instance.
   */
  @Subcomponent(
      modules = {
          ViewWithFragmentCBuilderModule.class
      }
  )
  public abstract static class FragmentC implements FragmentComponent, DefaultViewModelFactories.FragmentEntryPoint, ViewComponentManager.ViewWithFragmentComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends FragmentComponentBuilder {
    }
  }

  /**
   * Child of ActivityC with no modules of its own, so it sees only the activity's bindings and
   * those of the components above it.
   */
  @Subcomponent
  public abstract static class ViewC implements ViewComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC that holds the three view models' binds modules and the view-model
   * factory module. The matching key modules for those view models are installed one level up, in
   * ActivityRetainedC, not here.
   */
  @Subcomponent(
      modules = {
          LoginViewModel_HiltModules.BindsModule.class,
          PlayerViewModel_HiltModules.BindsModule.class,
          ProfileViewModel_HiltModules.BindsModule.class,
          HiltWrapper_HiltViewModelFactory_ViewModelModule.class
      }
  )
  public abstract static class ViewModelC implements ViewModelComponent, HiltViewModelFactory.ViewModelFactoriesEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ViewModelComponentBuilder {
    }
  }

  /**
   * Child of ActivityRetainedC that can build both ViewC and FragmentC. Because it implements
   * MainActivity_GeneratedInjector, MainActivity is injected from an activity-level component, and
   * it also exposes the fragment and view builder entry points.
   */
  @Subcomponent(
      modules = {
          ViewCBuilderModule.class,
          HiltWrapper_ActivityModule.class,
          HiltWrapper_DefaultViewModelFactories_ActivityModule.class,
          FragmentCBuilderModule.class
      }
  )
  public abstract static class ActivityC implements MainActivity_GeneratedInjector, ActivityComponent, DefaultViewModelFactories.ActivityEntryPoint, HiltWrapper_HiltViewModelFactory_ActivityCreatorEntryPoint, FragmentComponentManager.FragmentComponentBuilderEntryPoint, ViewComponentManager.ViewComponentBuilderEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityComponentBuilder {
    }
  }

  /**
   * Child of SingletonC and parent of ViewModelC and ActivityC. Because of the
   * ActivityRetainedScoped annotation, each binding with that scope is created once per
   * ActivityRetainedC instance and shared by that instance's children.
   */
  @Subcomponent(
      modules = {
          ViewModelCBuilderModule.class,
          LoginViewModel_HiltModules.KeyModule.class,
          PlayerViewModel_HiltModules.KeyModule.class,
          ProfileViewModel_HiltModules.KeyModule.class,
          HiltWrapper_ActivitySavedStateHandleModule.class,
          HiltWrapper_ActivityRetainedComponentManager_LifecycleModule.class,
          ActivityCBuilderModule.class
      }
  )
  @dagger.hilt.android.scopes.ActivityRetainedScoped
  public abstract static class ActivityRetainedC implements ActivityRetainedComponent, ActivityComponentManager.ActivityComponentBuilderEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedLifecycleEntryPoint, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ActivityRetainedComponentBuilder {
    }
  }

  /**
   * Child of SingletonC with no modules of its own. It implements the injector interfaces for
   * OfflineDownloadJobService and FurumiPlaybackService, so both services draw their dependencies
   * from here and from the singleton bindings.
   */
  @Subcomponent
  public abstract static class ServiceC implements OfflineDownloadJobService_GeneratedInjector, FurumiPlaybackService_GeneratedInjector, ServiceComponent, GeneratedComponent {
    @Subcomponent.Builder
    interface Builder extends ServiceComponentBuilder {
    }
  }

  /**
   * Root component. It installs RepositoryModule, StorageModule and NetworkModule, and
   * ApplicationContextModule supplies the application Context. Its two builder modules make
   * ActivityRetainedC and ServiceC its children, and it implements
   * FurumiApplication_GeneratedInjector, so the application is injected from the root.
   */
  @Component(
      modules = {
          RepositoryModule.class,
          StorageModule.class,
          NetworkModule.class,
          HiltWrapper_FragmentGetContextFix_FragmentGetContextFixModule.class,
          ApplicationContextModule.class,
          ActivityRetainedCBuilderModule.class,
          ServiceCBuilderModule.class
      }
  )
  @Singleton
  @javax.inject.Singleton
  public abstract static class SingletonC implements FurumiApplication_GeneratedInjector, FragmentGetContextFix.FragmentGetContextFixEntryPoint, HiltWrapper_ActivityRetainedComponentManager_ActivityRetainedComponentBuilderEntryPoint, ServiceComponentManager.ServiceComponentBuilderEntryPoint, SingletonComponent, GeneratedComponent {
  }

  /**
   * Each builder module below names one subcomponent and binds its Builder to the framework
   * builder interface, so the component that installs the module can hand out that interface.
   * Installing a module in a different component would give its subcomponent a different parent.
   */
  @Module(
      subcomponents = FurumiApplication_HiltComponents.ViewWithFragmentC.class
  )
  interface ViewWithFragmentCBuilderModule {
    @Binds
    ViewWithFragmentComponentBuilder bind(ViewWithFragmentC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.FragmentC.class
  )
  interface FragmentCBuilderModule {
    @Binds
    FragmentComponentBuilder bind(FragmentC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.ViewC.class
  )
  interface ViewCBuilderModule {
    @Binds
    ViewComponentBuilder bind(ViewC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.ViewModelC.class
  )
  interface ViewModelCBuilderModule {
    @Binds
    ViewModelComponentBuilder bind(ViewModelC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.ActivityC.class
  )
  interface ActivityCBuilderModule {
    @Binds
    ActivityComponentBuilder bind(ActivityC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.ActivityRetainedC.class
  )
  interface ActivityRetainedCBuilderModule {
    @Binds
    ActivityRetainedComponentBuilder bind(ActivityRetainedC.Builder builder);
  }

  @Module(
      subcomponents = FurumiApplication_HiltComponents.ServiceC.class
  )
  interface ServiceCBuilderModule {
    @Binds
    ServiceComponentBuilder bind(ServiceC.Builder builder);
  }
}
