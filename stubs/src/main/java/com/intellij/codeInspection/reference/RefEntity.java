// Stand-in for the host platform's RefEntity: a node of the reference graph a batch inspection reports on.
package com.intellij.codeInspection.reference;

import org.jetbrains.annotations.NotNull;

public interface RefEntity {
  @NotNull String getName();
}
