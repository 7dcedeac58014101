// Stand-in for the host platform's XDebuggerSettings: a debugger's settings, registered as xdebugger.settings,
// which give the settings pages of each category.
package com.intellij.xdebugger.settings;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

public abstract class XDebuggerSettings<T> implements PersistentStateComponent<T> {
  public static final ExtensionPointName<XDebuggerSettings<?>> EXTENSION_POINT = ExtensionPointName.create("com.intellij.xdebugger.settings");

  private final String myId;

  protected XDebuggerSettings(@NotNull String id) {
    myId = id;
  }

  public final @NotNull String getId() {
    return myId;
  }

  /** The registered settings of the given class. */
  public static @NotNull <S extends XDebuggerSettings<?>> S getInstance(@NotNull Class<S> settingsClass) {
    return EXTENSION_POINT.findExtensionOrFail(settingsClass);
  }

  public @NotNull Collection<? extends Configurable> createConfigurables(@NotNull DebuggerSettingsCategory category) {
    return Collections.emptyList();
  }
}
