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

  /** The page of the type, null when the dialog has none. */
  public <T extends Configurable> @Nullable T find(@NotNull Class<T> type) {
    for (Configurable configurable : myConfigurables) {
      if (type.isInstance(configurable)) return type.cast(configurable);
    }
    return null;
  }

  private @Nullable Configurable mySelected;

  /** Shows the page; the last one shown is kept. */
  public void select(@NotNull Configurable configurable) {
    mySelected = configurable;
  }

  public @Nullable Configurable getSelected() {
    return mySelected;
  }
}
