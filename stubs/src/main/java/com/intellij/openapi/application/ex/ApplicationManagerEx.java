// Stand-in for the host platform's ApplicationManagerEx: the application as an ApplicationEx.
package com.intellij.openapi.application.ex;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Proxy;

public final class ApplicationManagerEx {
  private ApplicationManagerEx() {
  }

  /** The running application; one that is not an ApplicationEx gets the ApplicationEx operations on top. */
  public static @NotNull ApplicationEx getApplicationEx() {
    Application application = ApplicationManager.getApplication();
    if (application instanceof ApplicationEx) return (ApplicationEx)application;
    return (ApplicationEx)Proxy.newProxyInstance(ApplicationEx.class.getClassLoader(), new Class<?>[]{ApplicationEx.class},
      (proxy, method, args) -> {
        if (method.isDefault()) return java.lang.reflect.InvocationHandler.invokeDefault(proxy, method, args);
        return method.invoke(application, args);
      });
  }
}
