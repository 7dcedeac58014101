// Stand-in for the host platform's EnvironmentVariablesComponent: the environment variables field of a run configuration editor.
package com.intellij.execution.configuration;

import org.jetbrains.annotations.NotNull;

import javax.swing.JPanel;
import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentVariablesComponent extends JPanel {
  private Map<String, String> myEnvs = new LinkedHashMap<>();
  private boolean myPassParentEnvs = true;

  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  public void setEnvs(@NotNull Map<String, String> envs) {
    myEnvs = new LinkedHashMap<>(envs);
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    myPassParentEnvs = passParentEnvs;
  }
}
