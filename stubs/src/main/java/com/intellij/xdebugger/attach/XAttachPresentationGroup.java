// Stand-in for the host platform's XAttachPresentationGroup: how a group of attach items is shown in the attach popup.
package com.intellij.xdebugger.attach;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolder;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;
import java.util.Comparator;

public interface XAttachPresentationGroup<T> extends Comparator<T> {
  int getOrder();

  @NotNull String getGroupName();

  @NotNull Icon getItemIcon(@NotNull Project project, @NotNull T info, @NotNull UserDataHolder dataHolder);

  @NotNull String getItemDisplayText(@NotNull Project project, @NotNull T info, @NotNull UserDataHolder dataHolder);

  @NotNull Icon getProcessIcon(@NotNull Project project, @NotNull T info, @NotNull UserDataHolder dataHolder);

  @NotNull String getProcessDisplayText(@NotNull Project project, @NotNull T info, @NotNull UserDataHolder dataHolder);
}
