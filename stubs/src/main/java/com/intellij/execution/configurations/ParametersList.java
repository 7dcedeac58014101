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

  /** The parameters joined by spaces; a parameter holding a space or a double quote is put in double quotes (inner quotes escaped). */
  public @NotNull String getParametersString() {
    StringBuilder sb = new StringBuilder();
    for (String parameter : myParameters) {
      if (sb.length() > 0) sb.append(' ');
      if (parameter.isEmpty() || parameter.indexOf(' ') >= 0 || parameter.indexOf('\t') >= 0 || parameter.indexOf('"') >= 0) {
        sb.append('"').append(parameter.replace("\"", "\\\"")).append('"');
      }
      else {
        sb.append(parameter);
      }
    }
    return sb.toString();
  }

  /** Splits a command-line string at whitespace outside double quotes; the quotes are dropped, an escaped quote is kept. */
  public static @NotNull String[] parse(@NotNull String string) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    boolean hasToken = false;
    for (int i = 0; i < string.length(); i++) {
      char c = string.charAt(i);
      if (c == '\\' && i + 1 < string.length() && string.charAt(i + 1) == '"') {
        current.append('"');
        hasToken = true;
        i++;
      }
      else if (c == '"') {
        inQuotes = !inQuotes;
        hasToken = true;
      }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (hasToken) result.add(current.toString());
        current.setLength(0);
        hasToken = false;
      }
      else {
        current.append(c);
        hasToken = true;
      }
    }
    if (hasToken) result.add(current.toString());
    return result.toArray(new String[0]);
  }

  public void prependAll(@NotNull String... parameters) {
    myParameters.addAll(0, java.util.List.of(parameters));
  }

  public @NotNull List<String> getParameters() {
    return getList();
  }

  /** Adds the parameters of a command-line string, split as a shell splits it. */
  public void addParametersString(@org.jetbrains.annotations.Nullable String parameters) {
    if (parameters != null) addAll(parse(parameters));
  }

  public void addAll(@NotNull String... parameters) {
    addAll(java.util.List.of(parameters));
  }

  public void addAll(@NotNull List<String> parameters) {
    myParameters.addAll(parameters);
  }
}
