// Stand-in for the host platform's component container: creates the services registered for it
// (and light services) on first request and keeps one instance of each.
package com.intellij.openapi.components.impl;

import com.intellij.ide.plugins.PluginDescriptorLoader;
import com.intellij.openapi.components.ComponentManager;
import com.intellij.openapi.components.Service;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ComponentManagerImpl extends UserDataHolderBase implements ComponentManager {
  private final Map<String, String> serviceImplementations = new ConcurrentHashMap<>();
  private final Map<Class<?>, Object> services = new HashMap<>();
  private final MessageBus messageBus;
  private final CoroutineScope coroutineScope = CoroutineScopeKt.CoroutineScope(kotlinx.coroutines.SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
  private volatile boolean disposed;

  protected ComponentManagerImpl(@NotNull List<PluginDescriptorLoader.ListenerEntry> listeners) {
    messageBus = new MessageBus(topicClass -> listeners.stream()
      .filter(l -> l.topic().equals(topicClass))
      .map(l -> PluginDescriptorLoader.instantiate(l.className(), this))
      .toList());
  }

  protected abstract Service.Level getLevel();

  public void registerService(@NotNull String serviceInterface, @NotNull String serviceImplementation) {
    serviceImplementations.put(serviceInterface, serviceImplementation);
  }

  public void registerServiceInstance(@NotNull Class<?> serviceInterface, @NotNull Object instance) {
    synchronized (services) {
      services.put(serviceInterface, instance);
    }
  }

  public @NotNull CoroutineScope getCoroutineScope() {
    return coroutineScope;
  }

  @Override
  public <T> T getService(@NotNull Class<T> serviceClass) {
    synchronized (services) {
      Object instance = services.get(serviceClass);
      if (instance == null) {
        String implementation = serviceImplementations.get(serviceClass.getName());
        if (implementation != null) {
          // Every service gets the container's one shared scope here, whereas the platform hands
          // each service its own child scope.
          instance = PluginDescriptorLoader.instantiate(implementation, this, coroutineScope);
        }
        else if (isLightService(serviceClass)) {
          instance = PluginDescriptorLoader.instantiate(serviceClass, this, coroutineScope);
        }
        else {
          return null;
        }
        services.put(serviceClass, instance);
      }
      return serviceClass.cast(instance);
    }
  }

  private boolean isLightService(Class<?> serviceClass) {
    Service service = serviceClass.getAnnotation(Service.class);
    return service != null && (service.value().length == 0 || Arrays.asList(service.value()).contains(getLevel()));
  }

  @Override
  public @NotNull MessageBus getMessageBus() {
    return messageBus;
  }

  @Override
  public boolean isDisposed() {
    return disposed;
  }

  @Override
  public void dispose() {
    // Unlike the platform, which also disposes created services that implement Disposable, this
    // stub leaves the cached instances undisposed; it only flags itself, disposes the bus and
    // cancels the shared scope.
    disposed = true;
    Disposer.dispose(messageBus);
    CoroutineScopeKt.cancel(coroutineScope, null);
  }

  @Override
  public <T> T getServiceIfCreated(@NotNull Class<T> serviceClass) {
    synchronized (services) {
      Object instance = services.get(serviceClass);
      return instance == null ? null : serviceClass.cast(instance);
    }
  }
}
