/*
 * Carries an object file and symbol name as a navigation target, but reports that it cannot
 * navigate, so callers that check canNavigate skip it.
 */
package com.jetbrains.cidr.execution.build;

import com.intellij.pom.Navigatable;

import org.jetbrains.annotations.NotNull;

public class ObjectFileNavigatable implements Navigatable {
  @NotNull private final String myObjectFile;
  @NotNull private final String mySymbol;

  public ObjectFileNavigatable(@NotNull final String objectFile, @NotNull final String symbol) {
    myObjectFile = objectFile;
    mySymbol = symbol;
  }

  @NotNull
  public String getObjectFile() {
    return myObjectFile;
  }

  @NotNull
  public String getSymbol() {
    return mySymbol;
  }

  /**
   * Has no body; canNavigate returning false keeps callers from relying on it.
   */
  @Override
  public void navigate(boolean requestFocus) {
  }

  @Override
  public boolean canNavigate() {
    return false;
  }

  @Override
  public boolean canNavigateToSource() {
    return false;
  }
}
