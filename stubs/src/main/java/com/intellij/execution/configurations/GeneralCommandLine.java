// Stand-in for the host platform's GeneralCommandLine: an executable, its parameters, working
// directory and environment, started with ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String exePath;
  private final List<String> parameters = new ArrayList<>();
  private File workDirectory;
  private final Map<String, String> environment = new LinkedHashMap<>();

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(@NotNull String... command) {
    this(List.of(command));
  }

  public GeneralCommandLine(@NotNull List<String> command) {
    if (!command.isEmpty()) {
      exePath = command.get(0);
      parameters.addAll(command.subList(1, command.size()));
    }
  }

  public @NotNull String getExePath() {
    return exePath;
  }

  public @NotNull GeneralCommandLine withExePath(@NotNull String exePath) {
    this.exePath = exePath;
    return this;
  }

  public @NotNull GeneralCommandLine withParameters(@NotNull String... parameters) {
    this.parameters.addAll(List.of(parameters));
    return this;
  }

  public @NotNull GeneralCommandLine withParameters(@NotNull List<String> parameters) {
    this.parameters.addAll(parameters);
    return this;
  }

  public @NotNull List<String> getParametersList() {
    return parameters;
  }

  public @Nullable File getWorkDirectory() {
    return workDirectory;
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable String path) {
    this.workDirectory = path == null ? null : new File(path);
    return this;
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable File workDirectory) {
    this.workDirectory = workDirectory;
    return this;
  }

  public @NotNull Map<String, String> getEnvironment() {
    return environment;
  }

  public @NotNull GeneralCommandLine withEnvironment(@NotNull Map<String, String> environment) {
    this.environment.putAll(environment);
    return this;
  }

  public @NotNull List<String> getCommandLineList(@Nullable String exeName) {
    List<String> list = new ArrayList<>();
    list.add(exeName != null ? exeName : exePath);
    list.addAll(parameters);
    return list;
  }

  public @NotNull String getCommandLineString() {
    return String.join(" ", getCommandLineList(null));
  }

  public @NotNull Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    if (workDirectory != null) builder.directory(workDirectory);
    builder.environment().putAll(environment);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new ExecutionException(e.getMessage(), e);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }
}
