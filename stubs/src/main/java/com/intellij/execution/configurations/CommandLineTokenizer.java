// Stand-in for the host platform's CommandLineTokenizer: the arguments of a command line, split at whitespace outside double quotes (as ParametersList.parse splits them).
package com.intellij.execution.configurations;

import org.jetbrains.annotations.NotNull;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class CommandLineTokenizer extends StringTokenizer {
  private final String[] myTokens;
  private int myNext;

  public CommandLineTokenizer(@NotNull String command, boolean handleEscapedWhitespaces) {
    super(command);
    myTokens = ParametersList.parse(command);
  }

  @Override
  public boolean hasMoreTokens() {
    return myNext < myTokens.length;
  }

  @Override
  public String nextToken() {
    if (!hasMoreTokens()) throw new NoSuchElementException();
    return myTokens[myNext++];
  }

  @Override
  public int countTokens() {
    return myTokens.length - myNext;
  }
}
