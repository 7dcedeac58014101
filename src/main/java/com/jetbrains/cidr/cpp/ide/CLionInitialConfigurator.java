/*
 * Decides whether the C/C++ toolchain settings page is offered as an extra step when a project is
 * opened. At application start in this IDE, any recent projects mark the initial toolchain
 * configuration as done. The step provider then returns a step only for an open, live C/C++
 * project in a non-headless run while that mark is unset, and accepting the step sets the mark.
 */
package com.jetbrains.cidr.cpp.ide;

import com.intellij.ide.ApplicationInitializedListener;
import com.intellij.ide.RecentProjectsManagerBase;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.util.PlatformUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.cpp.toolchains.CPPToolchainsConfigurable;
import com.jetbrains.cidr.cpp.wizard.ConfigurableStepAdapter;
import com.jetbrains.cidr.cpp.wizard.OpenWizardStepProvider;

import java.util.concurrent.CompletableFuture;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CLionInitialConfigurator implements ApplicationInitializedListener {
  @Override
  public void componentsInitialized() {
    if (PlatformUtils.isCLion()) {
      final RecentProjectsManagerBase manager = RecentProjectsManagerBase.getInstanceEx();
      // Any remembered recent project counts as an existing setup, so the toolchain step is not
      // offered on first open.
      if (!manager.getRecentPaths().isEmpty()) {
        CPPToolchainsConfigurable.markHadInitialConfiguration();
      }
    }
  }

  final static class InitialToolchainStepProvider implements OpenWizardStepProvider {

    @Override
    public @NotNull CompletableFuture<@Nullable ConfigurableStepAdapter> getStep(@NotNull Project project) {
      // Each of these cases completes at once with null, which means no step.
      if (ApplicationManager.getApplication().isHeadlessEnvironment() ||
          CPPToolchainsConfigurable.hadInitialConfiguration() ||
          !project.isOpen() || project.isDisposed()) {
        return CompletableFuture.completedFuture(null);
      }

      {
        final Module[] modules = ModuleManager.getInstance(project).getModules();
        // Projects with no module of type "CPP_MODULE" get no toolchain step.
        if (!ContainerUtil.exists(modules, m -> "CPP_MODULE".equals(m.getModuleTypeName()))) return CompletableFuture.completedFuture(null);
      }

      // Wraps the toolchain settings page with the value 90; the callback sets the same mark that
      // hadInitialConfiguration() reads above, and returns Unit because the callback is a Kotlin
      // function.
      return CompletableFuture.completedFuture(new ConfigurableStepAdapter(new CPPToolchainsConfigurable(), 90, () -> {
        CPPToolchainsConfigurable.markHadInitialConfiguration();
        return Unit.INSTANCE;
      }));
    }
  }

}
