// Stand-in for the host platform's LaterInvocator: the modal dialogs open now, which put the application in a modal context.
package com.intellij.openapi.application.impl;

import org.jetbrains.annotations.NotNull;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LaterInvocator {
  private static final Set<Object> ourModalEntities = ConcurrentHashMap.newKeySet();

  private LaterInvocator() {
  }

  public static void enterModal(@NotNull Object modalEntity) {
    ourModalEntities.add(modalEntity);
  }

  public static void leaveModal(@NotNull Object modalEntity) {
    ourModalEntities.remove(modalEntity);
  }

  /** Closes the modal context of the dialogs left open: a new application starts with none. */
  public static void leaveAllModals() {
    ourModalEntities.clear();
  }

  /** Whether a modal dialog is open, so that the user acts in it and nowhere else. */
  public static boolean isInModalContext() {
    return !ourModalEntities.isEmpty();
  }
}
