// Stand-in for the host platform's NullableFunction: a function that may answer null.
package com.intellij.util;

import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface NullableFunction<Param, Result> extends Function<Param, Result> {
  @Override
  @Nullable Result fun(Param param);
}
