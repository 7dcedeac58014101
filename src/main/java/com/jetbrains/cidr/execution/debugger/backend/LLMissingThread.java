package com.jetbrains.cidr.execution.debugger.backend;

/**
 * Stands for the thread of a stop the engine reported without a thread id (id -1, no state).
 */
public class LLMissingThread extends LLThread {
  public LLMissingThread() {
    super(-1, null, null);
  }
}
