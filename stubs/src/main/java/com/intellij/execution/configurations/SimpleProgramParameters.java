// Stand-in for the host platform's SimpleProgramParameters: arguments, working directory and environment of a program to start.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SimpleProgramParameters {
  private final List<String> programParameters = new ArrayList<>();
  private final Map<String, String> env = new LinkedHashMap<>();
  private @Nullable String workingDirectory;
  private boolean passParentEnvs = true;

  /**
   * The platform returns a ParametersList here; this stub gives the plain, changeable list of
   * strings.
   */
  public @NotNull List<String> getProgramParametersList() {
    return programParameters;
  }

  public String getWorkingDirectory() {
    return workingDirectory;
  }

  public void setWorkingDirectory(@Nullable String workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public @NotNull Map<String, String> getEnv() {
    return env;
  }

  public void setEnv(@NotNull Map<String, String> env) {
    this.env.clear();
    this.env.putAll(env);
  }

  public boolean isPassParentEnvs() {
    return passParentEnvs;
  }

  public void setPassParentEnvs(boolean passParentEnvs) {
    this.passParentEnvs = passParentEnvs;
  }
}
