// Stand-in for the host platform's GetDataRule: computes a data value from the other values a provider gives.
package com.intellij.ide.impl.dataRules;

import com.intellij.openapi.actionSystem.DataProvider;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface GetDataRule {
  @Nullable Object getData(@NotNull DataProvider dataProvider);
}
