/*
 * Describes one kind of image set: its directory extension, display and dialog text, and two
 * factories used by ImageSet. getInfo supplies the targets and forbidden-target rules for a
 * project. dataForDirectory supplies the object that reads and edits a directory's entries.
 */
package com.jetbrains.cidr.xcode.model.xcassets;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsActions;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiDirectory;

import java.util.function.Supplier;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public interface ImageSetType {
  @NotNull
  @NonNls
  String getExtension();

  @NotNull
  @Nls
  String getDisplayName(@NotNull ImagePropertiesHolder props);

  @NotNull
  ImageSetTypeInfo getInfo(@NotNull Project project);

  @NotNull
  @Nls
  String getScaleString(@NotNull ImagePropertiesHolder props);

  @NotNull
  ImageSetData dataForDirectory(@NotNull PsiDirectory directory);

  @NotNull
  Supplier<@NotNull @NlsActions.ActionText String> getDynamicActionName();
  
  @NlsContexts.DialogTitle
  String getDialogTitle();
}
