// Stand-in for the host platform's ProcessOutputTypes: the keys of a process's output streams.
// Stand-in for the host platform's ProcessOutputTypes: the standard output streams of a process.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<?> SYSTEM = new Key<>("system");
  public static final Key<?> STDOUT = new Key<>("stdout");
  public static final Key<?> STDERR = new Key<>("stderr");

  private ProcessOutputTypes() {
  }
}
