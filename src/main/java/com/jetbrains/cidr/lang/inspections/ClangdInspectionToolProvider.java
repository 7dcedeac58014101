/*
 * Supplies a freshly built list holding only the unused-include-directive inspection class on
 * every call.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClangdInspectionToolProvider implements NotNullProducer<List<Class<?>>> {
  @NotNull
  @Override
  public List<Class<?>> produce() {
    return ContainerUtil.newArrayList(OCUnusedIncludeDirectiveInspection.class);
  }
}
