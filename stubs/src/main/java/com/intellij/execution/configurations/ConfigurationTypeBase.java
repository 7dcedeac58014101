// Stand-in for the host platform's ConfigurationTypeBase: a run configuration type made of its id, name, description, icon and the factories added to it.
package com.intellij.execution.configurations;

import com.intellij.openapi.util.NotNullLazyValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.util.ArrayList;
import java.util.List;

/**
 * Fixed id, name and description; the lazy icon is resolved per getIcon call, null if absent, and
 * factories return as a new array in the order added.
 */
public abstract class ConfigurationTypeBase implements ConfigurationType {
  private final String myId;
  private final String myDisplayName;
  private final String myDescription;
  private final @Nullable NotNullLazyValue<? extends Icon> myIcon;
  private final List<ConfigurationFactory> myFactories = new ArrayList<>();

  protected ConfigurationTypeBase(@NotNull String id, @NotNull String displayName, @Nullable String description,
                                  @Nullable NotNullLazyValue<? extends Icon> icon) {
    myId = id;
    myDisplayName = displayName;
    myDescription = description;
    myIcon = icon;
  }

  protected void addFactory(@NotNull ConfigurationFactory factory) {
    myFactories.add(factory);
  }

  @Override
  public @NotNull String getId() {
    return myId;
  }

  @Override
  public @NotNull String getDisplayName() {
    return myDisplayName;
  }

  @Override
  public String getConfigurationTypeDescription() {
    return myDescription;
  }

  @Override
  public Icon getIcon() {
    return myIcon == null ? null : myIcon.getValue();
  }

  @Override
  public ConfigurationFactory[] getConfigurationFactories() {
    return myFactories.toArray(new ConfigurationFactory[0]);
  }
}
