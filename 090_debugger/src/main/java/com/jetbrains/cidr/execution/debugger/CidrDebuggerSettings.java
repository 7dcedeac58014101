package com.jetbrains.cidr.execution.debugger;

import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.options.Configurable;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.xdebugger.settings.DebuggerSettingsCategory;
import com.intellij.xdebugger.settings.XDebuggerSettings;
import com.jetbrains.cidr.execution.debugger.settings.ChildProcessDebuggingConfigurable;
import com.jetbrains.cidr.execution.debugger.settings.ChildProcessDebuggingSettings;
import org.jetbrains.annotations.NotNull;

import java.util.Collection;
import java.util.Collections;

/**
 * The application-wide debugger settings; the object is its own saved state. It gives the debugger's settings pages.
 */
@State(name = "CidrDebuggerSettings", storages = @Storage("cidr.debugger.xml"))
public class CidrDebuggerSettings extends XDebuggerSettings<CidrDebuggerSettings> {
  private @NotNull ChildProcessDebuggingSettings myChildProcessDebuggingSettings = new ChildProcessDebuggingSettings();

  public CidrDebuggerSettings() {
    super("cidr");
  }

  public static @NotNull CidrDebuggerSettings getInstance() {
    return getInstance(CidrDebuggerSettings.class);
  }

  @Override
  public @NotNull Collection<? extends Configurable> createConfigurables(@NotNull DebuggerSettingsCategory category) {
    if (category == DebuggerSettingsCategory.GENERAL) {
      return Collections.singletonList(new ChildProcessDebuggingConfigurable(this));
    }
    return Collections.emptyList();
  }

  @Tag("child-process-debugging-settings")
  public @NotNull ChildProcessDebuggingSettings getChildProcessDebuggingSettings() {
    return myChildProcessDebuggingSettings;
  }

  public void setChildProcessDebuggingSettings(@NotNull ChildProcessDebuggingSettings settings) {
    myChildProcessDebuggingSettings = settings;
  }

  @Override
  public @NotNull CidrDebuggerSettings getState() {
    return this;
  }

  @Override
  public void loadState(@NotNull CidrDebuggerSettings state) {
    myChildProcessDebuggingSettings = state.myChildProcessDebuggingSettings;
  }
}
