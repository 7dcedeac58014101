// Stand-in for the host platform's Symbol: something code refers to, with a pointer that finds it again later.
package com.intellij.model;

import org.jetbrains.annotations.NotNull;

public interface Symbol {
  @NotNull Pointer<? extends Symbol> createPointer();
}
