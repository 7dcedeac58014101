/*
 * Internal action that opens a CMake build console for the project. The update method shows the
 * action only when a CMake workspace is initialized. createConsole maps the first workspace
 * configuration to its CMake configuration and gets that profile's environment. Once the message
 * view is initialized, it creates the build listener and console with the label "Show build
 * console", an unknown generator type and null for every other optional argument.
 */
package com.jetbrains.cidr.cpp.execution.build;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.ui.content.MessageView;
import com.jetbrains.cidr.cpp.CLionCMakeBundle;
import com.jetbrains.cidr.cpp.cmake.model.CMakeConfiguration;
import com.jetbrains.cidr.cpp.cmake.model.CMakeGeneratorType;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeProfileInfo;
import com.jetbrains.cidr.cpp.cmake.workspace.CMakeWorkspace;
import com.jetbrains.cidr.cpp.toolchains.CPPEnvironment;
import com.jetbrains.cidr.execution.build.CidrBuild;
import com.jetbrains.cidr.execution.build.ShowBuildConsoleInternalAction;
import com.jetbrains.cidr.lang.workspace.OCWorkspace;

import org.jetbrains.annotations.NotNull;

public class ShowCMakeBuildConsoleInternalAction extends ShowBuildConsoleInternalAction {
    public ShowCMakeBuildConsoleInternalAction() {
        super(CLionCMakeBundle.messagePointer("cmake.action.showBuildConsole"));
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        Project project = e.getProject();
        // This replaces whatever enabled and visible state super.update set, based only on the
        // project and the workspace's initialization.
        e.getPresentation().setEnabledAndVisible(project != null && CMakeWorkspace.getInstance(project).isInitialized());
    }

    @Override
    protected void createConsole(Project project, CidrBuild.BuildContext buildContext) {
        try {
            OCWorkspace workspace = OCWorkspace.getInstance(project);
            CMakeWorkspace cmWorkspace = CMakeWorkspace.getInstance(project);
            // Without an initialized workspace, or without a CMake configuration for the first
            // workspace configuration, the method returns and no console is created.
            if (!cmWorkspace.isInitialized()) { return; }
            CMakeConfiguration cmConfig =
                cmWorkspace.getCMakeConfigurationFor(workspace.getConfigurations().get(0));
            if (cmConfig == null) { return; }
            CMakeProfileInfo profileCMakeInfo = cmWorkspace.getProfileInfoFor(cmConfig);
            CPPEnvironment environment = profileCMakeInfo.getEnvironmentSafe(false);
            // Console creation is deferred until the project's message view has finished
            // initializing.
            MessageView.SERVICE.getInstance(project).runWhenInitialized(() -> {
                CMakeBuild.createBuildListenerAndConsole(
                    project,
                    environment,
                    null,
                    buildContext,
                    null,
                    null,
                    "Show build console",
                    null,
                    new CMakeGeneratorType.UNKNOWN(""));
            });
        } catch (ExecutionException e) {
            // An ExecutionException from getting the profile info is rethrown unchecked, so it
            // reaches the caller rather than being swallowed.
            throw new RuntimeException(e);
        }
    }
}
