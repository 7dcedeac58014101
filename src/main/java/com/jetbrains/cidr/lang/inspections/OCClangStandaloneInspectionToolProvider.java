/*
 * Produces a fixed list of the two clang inspection classes, compiler first and analyzer second,
 * building a new list on each call.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.util.NotNullProducer;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class OCClangStandaloneInspectionToolProvider implements NotNullProducer<List<Class<?>>> {

  @NotNull
  @Override
  public List<Class<?>> produce() {
    return Arrays.<Class<?>>asList(OCClangCompilerInspection.class, OCClangAnalyzerInspection.class);
  }
}
