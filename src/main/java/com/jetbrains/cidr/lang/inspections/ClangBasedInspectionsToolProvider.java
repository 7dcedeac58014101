/*
 * Returns a fixed list of inspection class objects to whatever calls produce, so the provider
 * holds no state and each call yields the same contents.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.util.NotNullProducer;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ClangBasedInspectionsToolProvider implements NotNullProducer<List<Class<?>>> {
  @Override
  public @NotNull List<Class<?>> produce() {
    // List.of gives an unmodifiable list in the order written here, so a caller that tries to add
    // or remove classes gets an exception.
    return List.of(
      ArgumentSelectionDefectsInspection.class,
      UnconstrainedVariableTypeInspection.class,
      EmptyDeclOrStmtInspection.class,

      PreprocessorCommentInspection.class,

      // Misc
      VirtualCallInCtorOrDtorInspection.class,

      SimplifyInspection.class,

      MisraInspection.class
    );
  }
}
