// Stand-in for the host platform's ProblemGroup: groups highlighted problems under one name.
package com.intellij.lang.annotation;

import org.jetbrains.annotations.Nullable;

public interface ProblemGroup {
  @Nullable String getProblemName();
}
