// Stand-in for the host platform's ConfigurationContext: the place in the code a run configuration is made from.
package com.intellij.execution.actions;

import com.intellij.execution.Location;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.extensions.ExtensionPointName;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConfigurationContext {
  private final @Nullable Location<?> myLocation;
  private final @NotNull DataContext myDataContext;

  private ConfigurationContext(@Nullable Location<?> location) {
    this(location, SimpleDataContext.builder().add(Location.DATA_KEY, location)
      .add(CommonDataKeys.PROJECT, location == null ? null : location.getProject()).build());
  }

  private ConfigurationContext(@Nullable Location<?> location, @NotNull DataContext dataContext) {
    myLocation = location;
    myDataContext = dataContext;
  }

  public static @NotNull ConfigurationContext createEmptyContextForLocation(@NotNull Location<?> location) {
    return new ConfigurationContext(location);
  }

  /** The context of the location the data context names. */
  public static @NotNull ConfigurationContext getFromContext(@NotNull DataContext dataContext, @NotNull String place) {
    return new ConfigurationContext(dataContext.getData(Location.DATA_KEY), dataContext);
  }

  public @Nullable Location<?> getLocation() {
    return myLocation;
  }

  public @NotNull DataContext getDataContext() {
    return myDataContext;
  }

  /** The configuration of the run manager that a registered producer recognises as made from this context; null when none. */
  public @Nullable RunnerAndConfigurationSettings findExisting() {
    if (myLocation == null) return null;
    for (RunConfigurationProducer<?> producer : RunConfigurationProducer.EP_NAME.getExtensionList()) {
      RunnerAndConfigurationSettings settings = producer.findExistingConfiguration(this);
      if (settings != null) return settings;
    }
    return null;
  }
}
