// Stand-in for the host platform's EnvironmentVariablesData: user environment variables plus the
// "pass parent environment" flag.
package com.intellij.execution.configuration;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class EnvironmentVariablesData {
  public static final EnvironmentVariablesData DEFAULT = new EnvironmentVariablesData(Collections.emptyMap(), true);

  private final Map<String, String> myEnvs;
  private final boolean myPassParentEnvs;

  private EnvironmentVariablesData(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    myEnvs = Collections.unmodifiableMap(new LinkedHashMap<>(envs));
    myPassParentEnvs = passParentEnvs;
  }

  public static @NotNull EnvironmentVariablesData create(@NotNull Map<String, String> envs, boolean passParentEnvs) {
    return new EnvironmentVariablesData(envs, passParentEnvs);
  }

  private @org.jetbrains.annotations.Nullable String myEnvironmentFile;

  /** The variables, the flag and a file more variables are read from (null: none). */
  public static @NotNull EnvironmentVariablesData create(@NotNull Map<String, String> envs, boolean passParentEnvs,
                                                        @org.jetbrains.annotations.Nullable String environmentFile) {
    EnvironmentVariablesData data = new EnvironmentVariablesData(envs, passParentEnvs);
    data.myEnvironmentFile = environmentFile;
    return data;
  }

  public @org.jetbrains.annotations.Nullable String getEnvironmentFile() {
    return myEnvironmentFile;
  }

  public @NotNull Map<String, String> getEnvs() {
    return myEnvs;
  }

  public boolean isPassParentEnvs() {
    return myPassParentEnvs;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof EnvironmentVariablesData other)) return false;
    return myPassParentEnvs == other.myPassParentEnvs && myEnvs.equals(other.myEnvs) && Objects.equals(myEnvironmentFile, other.myEnvironmentFile);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myEnvs, myPassParentEnvs);
  }

  /** Puts these variables into the command line's environment and says whether the parent environment is passed. */
  public void configureCommandLine(@NotNull com.intellij.execution.configurations.GeneralCommandLine commandLine, boolean consoleParentEnvs) {
    commandLine.withParentEnvironmentType(myPassParentEnvs
                                          ? (consoleParentEnvs ? com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.CONSOLE
                                                               : com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.SYSTEM)
                                          : com.intellij.execution.configurations.GeneralCommandLine.ParentEnvironmentType.NONE);
    commandLine.withEnvironment(myEnvs);
  }
}
