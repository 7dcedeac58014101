package com.jetbrains.cidr.lang.ui;

import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Collecting of the values a completing field offers from the project's symbols.
 */
public final class OCFieldAdapterForSymbolName {
  private OCFieldAdapterForSymbolName() {
  }

  /**
   * The collected values, read under a read action; the default while the indexes are not ready.
   */
  public static <T> T collectAllValues(@NotNull Project project, T defaultValue, @NotNull Supplier<T> collector) {
    if (DumbService.isDumb(project)) return defaultValue;
    try {
      return ReadAction.compute(collector::get);
    }
    catch (IndexNotReadyException e) {
      return defaultValue;
    }
  }
}
