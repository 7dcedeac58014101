/*
 * Supplies a fixed list of three inspection classes, building a new list on each produce call.
 */
package com.jetbrains.cidr.radler.clangd;

import com.intellij.util.NotNullProducer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.inspections.ArgumentSelectionDefectsInspection;
import com.jetbrains.cidr.lang.inspections.MisraInspection;
import com.jetbrains.cidr.lang.inspections.PreprocessorCommentInspection;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RadClangBasedInspectionsToolProvider implements NotNullProducer<List<Class<?>>> {
  @NotNull
  @Override
  public List<Class<?>> produce() {
    // Order is argument selection, preprocessor comment, then MISRA; a fresh ArrayList means a
    // caller's edits never reach later calls.
    return ContainerUtil.newArrayList(
      ArgumentSelectionDefectsInspection.class,
      PreprocessorCommentInspection.class,
      MisraInspection.class
    );
  }
}
