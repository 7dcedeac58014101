// Stand-in for the host platform's DataManager: the data context of a UI component. Without a running IDE no component
// provides data, so the context is empty.
package com.intellij.ide;

import com.intellij.openapi.actionSystem.DataContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.awt.Component;

public class DataManager {
  private static final DataManager INSTANCE = new DataManager();

  public static @NotNull DataManager getInstance() {
    return INSTANCE;
  }

  public @NotNull DataContext getDataContext(@Nullable Component component) {
    return DataContext.EMPTY_CONTEXT;
  }

  /** The data context of the component that has the focus; none here. */
  public @NotNull com.intellij.openapi.actionSystem.DataContext getDataContext() {
    return getDataContext(null);
  }

  /** Registers the provider of a component's data; nothing asks for it without a running IDE. */
  public static void registerDataProvider(@NotNull javax.swing.JComponent component, @NotNull com.intellij.openapi.actionSystem.DataProvider provider) {
    component.putClientProperty(DataManager.class, provider);
  }

  public static void removeDataProvider(@NotNull javax.swing.JComponent component) {
    component.putClientProperty(DataManager.class, null);
  }

  /** The data context of the focused component, once known (here at once: the context of no component). */
  public @NotNull org.jetbrains.concurrency.Promise<com.intellij.openapi.actionSystem.DataContext> getDataContextFromFocusAsync() {
    return org.jetbrains.concurrency.Promises.resolvedPromise(getDataContext());
  }
}
