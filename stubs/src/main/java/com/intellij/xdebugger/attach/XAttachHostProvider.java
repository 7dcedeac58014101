// Stand-in for the host platform's XAttachHostProvider: the extension that lists hosts the debugger can attach to.
package com.intellij.xdebugger.attach;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

public interface XAttachHostProvider<T extends XAttachHost> {
  ExtensionPointName<XAttachHostProvider<? extends XAttachHost>> EP = ExtensionPointName.create("com.intellij.xdebugger.attachHostProvider");

  @NotNull XAttachPresentationGroup<T> getPresentationGroup();

  @NotNull List<T> getAvailableHosts(@Nullable Project project);
}
