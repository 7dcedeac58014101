/*
 * Supplies the inspection classes to register as a fresh mutable list holding only
 * ClangTidyInspection.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClangTidyInspectionToolProvider implements NotNullProducer<List<Class<?>>> {
  @Override
  @NotNull
  public List<Class<?>> produce() {
    return ContainerUtil.<Class<?>>newArrayList(ClangTidyInspection.class);
  }
}
