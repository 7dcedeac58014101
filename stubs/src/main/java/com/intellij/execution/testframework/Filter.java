// Stand-in for the host platform's test-tree Filter: picks nodes of a test run's results tree.
package com.intellij.execution.testframework;

import org.jetbrains.annotations.NotNull;

public abstract class Filter {
  /** The failed or broken tests. */
  public static final Filter DEFECT = new Filter() {
    @Override
    public boolean shouldAccept(AbstractTestProxy test) {
      return test.isDefect();
    }
  };

  public abstract boolean shouldAccept(AbstractTestProxy test);

  /** Accepts what both filters accept. */
  public @NotNull Filter and(@NotNull Filter other) {
    Filter self = this;
    return new Filter() {
      @Override
      public boolean shouldAccept(AbstractTestProxy test) {
        return self.shouldAccept(test) && other.shouldAccept(test);
      }
    };
  }
}
