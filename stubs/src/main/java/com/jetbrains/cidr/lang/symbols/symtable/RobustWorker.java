// Stand-in for the C/C++ language engine's RobustWorker: processes the items its source gives until the source gives null.
package com.jetbrains.cidr.lang.symbols.symtable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RobustWorker<T> extends RestartableWorker<T> {
  private T myNext;
  private boolean myFetched;

  protected abstract @Nullable T nextItem();

  protected abstract void process(@NotNull T item);

  @Override
  public boolean hasNextItem() {
    if (!myFetched) {
      myNext = nextItem();
      myFetched = true;
    }
    return myNext != null;
  }

  @Override
  public void run() {
    while (hasNextItem()) {
      T item = myNext;
      myFetched = false;
      process(item);
    }
  }
}
