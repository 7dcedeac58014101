// Stand-in for the host platform's XAttachProcessPresentationGroup: a named group of local processes in the attach
// popup, each shown by its executable and ordered by process id.
package com.intellij.xdebugger.attach;

import com.intellij.execution.process.ProcessInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.ui.EmptyIcon;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class XAttachProcessPresentationGroup implements XAttachPresentationGroup<ProcessInfo> {
  private final int myOrder;
  private final String myGroupName;

  public XAttachProcessPresentationGroup(int order, @NotNull String groupName) {
    myOrder = order;
    myGroupName = groupName;
  }

  @Override
  public int getOrder() {
    return myOrder;
  }

  @Override
  public @NotNull String getGroupName() {
    return myGroupName;
  }

  @Override
  public @NotNull Icon getItemIcon(@NotNull Project project, @NotNull ProcessInfo info, @NotNull UserDataHolder dataHolder) {
    return EmptyIcon.ICON_16;
  }

  @Override
  public @NotNull String getItemDisplayText(@NotNull Project project, @NotNull ProcessInfo info, @NotNull UserDataHolder dataHolder) {
    return info.getExecutableDisplayName();
  }

  @Override
  public @NotNull Icon getProcessIcon(@NotNull Project project, @NotNull ProcessInfo info, @NotNull UserDataHolder dataHolder) {
    return getItemIcon(project, info, dataHolder);
  }

  @Override
  public @NotNull String getProcessDisplayText(@NotNull Project project, @NotNull ProcessInfo info, @NotNull UserDataHolder dataHolder) {
    return getItemDisplayText(project, info, dataHolder);
  }

  @Override
  public int compare(ProcessInfo o1, ProcessInfo o2) {
    return Integer.compare(o1.getPid(), o2.getPid());
  }
}
