/*
 * Offers the toolchain setup step when a project opens, wrapping a new toolchains configurable in
 * a step adapter; every path returns an already completed future, with null meaning no step.
 */
package com.jetbrains.cidr.cpp.wizard;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.project.Project;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable;

import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InitialToolchainStepProvider implements OpenWizardStepProvider {
  @Override
  public @NotNull CompletableFuture<@Nullable ConfigurableStepAdapter> getStep(@NotNull Project project) {
    Application app = ApplicationManager.getApplication();
    // No step in headless runs or once the initial-configuration flag is set.
    if (app.isHeadlessEnvironment() || CPPToolchainsConfigurable.hadInitialConfiguration()) {
      return CompletableFuture.completedFuture(null);
    }

    // A closed or disposed project gets no step either.
    if (!project.isOpen() || project.isDisposed()) {
      return CompletableFuture.completedFuture(null);
    }

    CPPToolchainsConfigurable configurable = new CPPToolchainsConfigurable();
    // The callback sets the flag checked above, so later opens skip this step.
    ConfigurableStepAdapter toolchainsStep = new ConfigurableStepAdapter(configurable, 90, () -> {
      CPPToolchainsConfigurable.markHadInitialConfiguration();
      return Unit.INSTANCE;
    });
    return CompletableFuture.completedFuture(toolchainsStep);
  }
}
