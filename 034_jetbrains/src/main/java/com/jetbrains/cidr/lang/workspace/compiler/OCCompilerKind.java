/*
 * Describes a compiler family: its id and display name, how it reads a compile command's switches
 * to pick a source language, and the switch builder and command-line shortener it supplies. It
 * also creates compiler instances bound to a project, an executable, a working directory, a tool
 * environment and a temp-file pool. The static values() gathers every known kind from the
 * registered OCCompilerKindProvider extensions.
 */
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsSafe;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import com.jetbrains.cidr.lang.workspace.compiler.resolver.OCCompilerResolverCache;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface OCCompilerKind extends Serializable {
  /**
   * Returns the compiler id; the default implementation logs an error and falls back to the class name.
   */
  default OCCompilerId getId() {
    Logger.getInstance(OCCompilerKind.class).error("getId() is not implemented - falling back to class name");
    return new OCCompilerId(getClass().getName());
  }

  /**
   * The default keeps every switch, returning the same list object it was given.
   */
  default @NotNull List<String> skipLanguageNotRelatedSwitches(@NotNull List<String> switches) {
    return switches;
  }

  /**
   * The default leaves PCH switches alone and returns the given list itself.
   */
  default @NotNull List<String> fixPchSwitches(@NotNull List<String> switches) {
    return switches;
  }

  /**
   * Builds a new array on each call, in extension order. Kinds listed by more than one provider
   * are not removed as duplicates, and the array is empty when no provider is registered.
   */
  static OCCompilerKind[] values() {
    return OCCompilerKindProvider.EP_NAME.getExtensionList().stream()
      .flatMap(provider -> provider.getCompilerKinds().stream())
      .toArray(OCCompilerKind[]::new);
  }

  @NotNull
  @NlsSafe
  String getDisplayName();

  @Nullable
  OCLanguageKind resolveLanguage(@NotNull List<String> switches);

  @NotNull
  CompilerSpecificSwitchBuilder getSwitchBuilder(@NotNull CidrSwitchBuilder cidrSwitchBuilder);

  @NotNull
  default OCCompilerCommandLineShortener getCommandLineShortener() {
    // A new basic shortener is created on every call unless the kind overrides this.
    return new BasicCompilerCommandLineShortener();
  }

  @NotNull
  OCCompiler getCompilerInstance(
          @NotNull Project project,
          @NotNull File compilerExecutable,
          @NotNull File compilerWorkingDirectory,
          @NotNull CidrToolEnvironment environment,
          @NotNull TempFilesPool tempFilesPool);

  /**
   * The default ignores the resolver cache and delegates to the five-argument overload.
   */
  @NotNull
  default OCCompiler getCompilerInstance(
          @NotNull Project project,
          @NotNull File compilerExecutable,
          @NotNull File compilerWorkingDirectory,
          @NotNull CidrToolEnvironment environment,
          @NotNull TempFilesPool tempFilesPool,
          @NotNull OCCompilerResolverCache cache
  ) {
    return getCompilerInstance(project, compilerExecutable, compilerWorkingDirectory, environment, tempFilesPool);
  }
}
