// Stand-in for the C/C++ language engine's RestartableWorker: a worker that takes items one by one while there are any.
package com.jetbrains.cidr.lang.symbols.symtable;

public abstract class RestartableWorker<T> implements Runnable {
  /** Whether another item waits to be processed. */
  public abstract boolean hasNextItem();
}
