package com.jetbrains.cidr.cpp.execution.debugger.embedded;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializerUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Application-wide locations of the embedded development tools, edited on the Embedded Development
 * settings page. A tool not configured yet starts at the default location of this platform.
 */
@State(name = "EmbeddedSettings", storages = @Storage("embedded.xml"))
public class EmbeddedSettingsState implements PersistentStateComponent<EmbeddedSettingsState> {
  public String openOcdLocation = EmbeddedSettingsConfigurable.getPathOcdLocation();
  public String stm32CubeMXLocation = EmbeddedSettingsConfigurable.DEFAULT_STM32CUBEMX_LOCATION;

  public static @Nullable EmbeddedSettingsState getInstance() {
    return ApplicationManager.getApplication().getComponent(EmbeddedSettingsState.class);
  }

  @Override
  public @NotNull EmbeddedSettingsState getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull EmbeddedSettingsState state) {
    XmlSerializerUtil.copyBean(state, this);
  }
}
