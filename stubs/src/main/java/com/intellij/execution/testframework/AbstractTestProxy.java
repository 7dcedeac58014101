// Stand-in for the host platform's AbstractTestProxy: a node of a test run's results tree.
package com.intellij.execution.testframework;

import com.intellij.execution.Location;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public abstract class AbstractTestProxy {
  public abstract @NotNull String getName();

  public abstract boolean isLeaf();

  public abstract @Nullable AbstractTestProxy getParent();

  /** Where the test is in the code, found through the tree's locator. */
  public abstract @Nullable Location getLocation(@NotNull Project project, @NotNull GlobalSearchScope searchScope);

  /** True when the test failed or broke. */
  public abstract boolean isDefect();

  /** This node and all nodes below it. */
  public abstract @NotNull List<? extends AbstractTestProxy> getAllTests();
}
