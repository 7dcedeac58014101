// Stand-in for the host platform's EmptyNavigatable: a place that cannot be navigated to.
package com.intellij.navigation;

import com.intellij.pom.Navigatable;

public final class EmptyNavigatable implements Navigatable {
  public static final Navigatable INSTANCE = new EmptyNavigatable();

  private EmptyNavigatable() {
  }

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
