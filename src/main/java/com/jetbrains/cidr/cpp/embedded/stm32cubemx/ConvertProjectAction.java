package com.jetbrains.cidr.cpp.embedded.stm32cubemx;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Arrays;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Helpers for turning a project into an STM32CubeMX project. */
public final class ConvertProjectAction {
  private ConvertProjectAction() {
  }

  /** The first content root of the given modules, or null when none has one. */
  public static @Nullable VirtualFile getRootDir(@NotNull Stream<Module> modules) {
    return modules.flatMap(module -> Arrays.stream(ModuleRootManager.getInstance(module).getContentRoots()))
      .findFirst()
      .orElse(null);
  }
}
