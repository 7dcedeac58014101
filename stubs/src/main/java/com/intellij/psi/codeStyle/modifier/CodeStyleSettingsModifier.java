// Stand-in for the host platform's CodeStyleSettingsModifier: changes the code style settings of one file.
package com.intellij.psi.codeStyle.modifier;

import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Consumer;

public interface CodeStyleSettingsModifier {
  ExtensionPointName<CodeStyleSettingsModifier> EP_NAME = ExtensionPointName.create("com.intellij.codeStyleSettingsModifier");

  boolean modifySettings(@NotNull TransientCodeStyleSettings settings, @NotNull PsiFile file);

  @Nullable CodeStyleStatusBarUIContributor getStatusBarUiContributor(@NotNull TransientCodeStyleSettings transientSettings);

  String getName();

  boolean mayOverrideSettingsOf(@NotNull Project project);

  @Nullable Consumer<CodeStyleSettings> getDisablingFunction();
}
