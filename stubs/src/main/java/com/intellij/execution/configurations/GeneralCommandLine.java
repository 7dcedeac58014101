// Stand-in for the host platform's GeneralCommandLine: an executable with its parameters,
// environment and working directory, started through ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  private String exePath;
  private final List<String> parameters = new ArrayList<>();
  private final Map<String, String> environment = new LinkedHashMap<>();
  private File workDirectory;
  private boolean redirectErrorStream;

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(String @NotNull ... command) {
    this(Arrays.asList(command));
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

  public void setExePath(@NotNull String exePath) {
    this.exePath = exePath;
  }

  public @NotNull GeneralCommandLine withExePath(@NotNull String exePath) {
    this.exePath = exePath;
    return this;
  }

  public @NotNull ParametersList getParametersList() {
    return new ParametersList(parameters);
  }

  public @NotNull GeneralCommandLine withParameters(String @NotNull ... parameters) {
    this.parameters.addAll(Arrays.asList(parameters));
    return this;
  }

  public @NotNull GeneralCommandLine withParameters(@NotNull List<String> parameters) {
    this.parameters.addAll(parameters);
    return this;
  }

  public void addParameter(@NotNull String parameter) {
    parameters.add(parameter);
  }

  public void addParameters(String @NotNull ... parameters) {
    this.parameters.addAll(Arrays.asList(parameters));
  }

  public void addParameters(@NotNull List<String> parameters) {
    this.parameters.addAll(parameters);
  }

  public @NotNull Map<String, String> getEnvironment() {
    return environment;
  }

  public @NotNull GeneralCommandLine withEnvironment(@NotNull String key, @NotNull String value) {
    environment.put(key, value);
    return this;
  }

  public File getWorkDirectory() {
    return workDirectory;
  }

  public void setWorkDirectory(@Nullable String path) {
    workDirectory = path == null ? null : new File(path);
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable String path) {
    setWorkDirectory(path);
    return this;
  }

  public @NotNull GeneralCommandLine withWorkDirectory(@Nullable File file) {
    workDirectory = file;
    return this;
  }

  public @NotNull GeneralCommandLine withWorkingDirectory(@Nullable Path path) {
    workDirectory = path == null ? null : path.toFile();
    return this;
  }

  public boolean isRedirectErrorStream() {
    return redirectErrorStream;
  }

  public @NotNull GeneralCommandLine withRedirectErrorStream(boolean redirectErrorStream) {
    this.redirectErrorStream = redirectErrorStream;
    return this;
  }

  public @NotNull List<String> getCommandLineList(@Nullable String exeName) {
    List<String> result = new ArrayList<>();
    result.add(exeName != null ? exeName : exePath);
    result.addAll(parameters);
    return result;
  }

  /**
   * Joins the pieces with single spaces and quotes nothing, so a parameter holding a space reads
   * as two words here, unlike the platform, which quotes such parameters.
   */
  public @NotNull String getCommandLineString() {
    return String.join(" ", getCommandLineList(null));
  }

  /**
   * Starts the command with the inherited environment plus these entries and ignores the parent
   * environment type and the input file, whereas the platform drops the inherited variables for
   * NONE and feeds the input file to the process's standard input.
   */
  public @NotNull Process createProcess() throws ExecutionException {
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    builder.environment().putAll(environment);
    if (workDirectory != null) builder.directory(workDirectory);
    builder.redirectErrorStream(redirectErrorStream);
    try {
      return builder.start();
    }
    catch (IOException e) {
      throw new com.intellij.execution.process.ProcessNotCreatedException(String.valueOf(e.getMessage()), e, this);
    }
  }

  @Override
  public String toString() {
    return getCommandLineString();
  }

  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();


  /** Which environment the process starts from: the IDE's (SYSTEM) or none. */
  public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  private ParentEnvironmentType myParentEnvironmentType = ParentEnvironmentType.CONSOLE;

  public @NotNull GeneralCommandLine withParentEnvironmentType(@NotNull ParentEnvironmentType type) {
    myParentEnvironmentType = type;
    return this;
  }

  public @NotNull ParentEnvironmentType getParentEnvironmentType() {
    return myParentEnvironmentType;
  }

  private java.nio.charset.Charset myCharset = java.nio.charset.StandardCharsets.UTF_8;
  private @Nullable File myInputFile;

  public @NotNull java.nio.charset.Charset getCharset() {
    return myCharset;
  }

  public @NotNull GeneralCommandLine withCharset(@NotNull java.nio.charset.Charset charset) {
    myCharset = charset;
    return this;
  }

  public @Nullable File getInputFile() {
    return myInputFile;
  }

  public @NotNull GeneralCommandLine withInput(@Nullable File file) {
    myInputFile = file;
    return this;
  }

  public @Nullable Path getWorkingDirectory() {
    File dir = getWorkDirectory();
    return dir == null ? null : dir.toPath();
  }

  public @NotNull GeneralCommandLine withEnvironment(@NotNull Map<String, String> environment) {
    getEnvironment().putAll(environment);
    return this;
  }

  /** The environment the process gets: the current process's, with this command line's entries on top. */
  public @NotNull Map<String, String> getEffectiveEnvironment() {
    // Always starts from the current process's variables, even when the parent environment type is
    // NONE, which in the platform would leave only this command line's own entries.
    Map<String, String> result = new java.util.LinkedHashMap<>(System.getenv());
    result.putAll(getEnvironment());
    return result;
  }

  public void setCharset(@NotNull java.nio.charset.Charset charset) {
    withCharset(charset);
  }

  /** The command line as it is started, for logs. */
  public @NotNull String getPreparedCommandLine() {
    return getCommandLineString();
  }

  public void setWorkDirectory(@Nullable File workDirectory) {
    this.workDirectory = workDirectory;
  }

  private final com.intellij.openapi.util.UserDataHolderBase myUserData = new com.intellij.openapi.util.UserDataHolderBase();
  public <T> @Nullable T getUserData(@NotNull com.intellij.openapi.util.Key<T> key) {
    return myUserData.getUserData(key);
  }
  public <T> void putUserData(@NotNull com.intellij.openapi.util.Key<T> key, @Nullable T value) {
    myUserData.putUserData(key, value);
  }
  /** Whether the process starts from the parent's environment. */
  public boolean isPassParentEnvironment() {
    return myParentEnvironmentType != ParentEnvironmentType.NONE;
  }

  /** The environment the process starts from: the IDE's own, or none. */
  public @NotNull Map<String, String> getParentEnvironment() {
    return myParentEnvironmentType == ParentEnvironmentType.NONE ? java.util.Collections.emptyMap() : System.getenv();
  }
}
