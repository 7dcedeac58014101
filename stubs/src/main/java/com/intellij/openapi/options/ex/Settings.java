// Stand-in for the host platform's Settings: the open settings dialog, found through the data context.
package com.intellij.openapi.options.ex;

import com.intellij.openapi.actionSystem.DataKey;
import com.intellij.openapi.options.Configurable;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public class Settings {
  public static final DataKey<Settings> KEY = DataKey.create("settings.editor");

  private final List<Configurable> myConfigurables;

  public Settings(@NotNull List<Configurable> configurables) {
    myConfigurables = configurables;
  }

  /** The page with the id (a searchable configurable's id), null when the dialog has none. */
  public @Nullable Configurable find(@NotNull String id) {
    for (Configurable configurable : myConfigurables) {
      if (configurable instanceof com.intellij.openapi.options.SearchableConfigurable searchable && id.equals(searchable.getId())) {
        return configurable;
      }
    }
    return null;
  }
}
