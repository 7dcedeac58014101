// Stand-in for the host platform's ComponentManager: what holds services and a message bus.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import org.jetbrains.annotations.NotNull;

public interface ComponentManager extends UserDataHolder, Disposable {
  <T> T getService(@NotNull Class<T> serviceClass);

  @NotNull MessageBus getMessageBus();

  boolean isDisposed();

  /** The old-style component of the given class: the host hands out the service registered for it. */
  default <T> T getComponent(@NotNull Class<T> interfaceClass) {
    return getService(interfaceClass);
  }

  /** True once this manager is disposed. */
  default @NotNull com.intellij.openapi.util.Condition<?> getDisposed() {
    return o -> isDisposed();
  }

  /** The service when it has been created already; null otherwise (it is not created here). */
  default <T> T getServiceIfCreated(@NotNull Class<T> serviceClass) {
    return null;
  }
}
