// Stand-in for the host platform's GeneralCommandLine: an executable with its parameters, kept as given.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

public class GeneralCommandLine {
  private String myExePath;
  private final List<String> myParameters = new ArrayList<>();

  public GeneralCommandLine() {
  }

  public GeneralCommandLine(@NotNull String... command) {
    if (command.length > 0) {
      myExePath = command[0];
      for (int i = 1; i < command.length; i++) myParameters.add(command[i]);
    }
  }

  public @Nullable String getExePath() {
    return myExePath;
  }

  public @NotNull GeneralCommandLine withExePath(@NotNull String exePath) {
    myExePath = exePath;
    return this;
  }

  public void setExePath(@NotNull String exePath) {
    myExePath = exePath;
  }

  public void addParameter(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void addParameters(@NotNull String... parameters) {
    for (String parameter : parameters) addParameter(parameter);
  }

  public void addParameters(@NotNull List<String> parameters) {
    for (String parameter : parameters) addParameter(parameter);
  }

  /** The executable (exeName when given, else the exe path) followed by the parameters. */
  public @NotNull List<String> getCommandLineList(@Nullable String exeName) {
    List<String> result = new ArrayList<>();
    String exe = exeName != null ? exeName : myExePath;
    if (exe != null) result.add(exe);
    result.addAll(myParameters);
    return result;
  }
}
