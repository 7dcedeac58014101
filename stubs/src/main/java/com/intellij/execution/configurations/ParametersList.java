// Stand-in for the host platform's ParametersList: the parameters of a command line, kept in order.
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParametersList {
  private final List<String> myParameters;

  public ParametersList() {
    this(new ArrayList<>());
  }

  ParametersList(@NotNull List<String> parameters) {
    myParameters = parameters;
  }

  public @NotNull List<String> getList() {
    return Collections.unmodifiableList(myParameters);
  }

  public void add(@NotNull String parameter) {
    myParameters.add(parameter);
  }

  public void clearAll() {
    myParameters.clear();
  }
}
