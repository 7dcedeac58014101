// Stand-in for the host platform's CodeStyle: the code style settings of a project, one object per project.
package com.intellij.application.options;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import org.jetbrains.annotations.NotNull;

public final class CodeStyle {
  private static final Key<CodeStyleSettings> SETTINGS_KEY = Key.create("CodeStyle.settings");

  private CodeStyle() {
  }

  public static synchronized @NotNull CodeStyleSettings getSettings(@NotNull Project project) {
    CodeStyleSettings settings = project.getUserData(SETTINGS_KEY);
    if (settings == null) {
      settings = new CodeStyleSettings();
      project.putUserData(SETTINGS_KEY, settings);
    }
    return settings;
  }

  public static @NotNull com.intellij.psi.codeStyle.CommonCodeStyleSettings getLanguageSettings(@NotNull com.intellij.psi.PsiFile file,
                                                                                               @NotNull com.intellij.lang.Language language) {
    return getSettings(file.getProject()).getCommonSettings(language);
  }

  /** The custom settings of the class in the file's project settings. */
  public static <T extends com.intellij.psi.codeStyle.CustomCodeStyleSettings> @NotNull T getCustomSettings(@NotNull com.intellij.psi.PsiFile file,
                                                                                                          @NotNull Class<T> customSettingsClass) {
    return getSettings(file.getProject()).getCustomSettings(customSettingsClass);
  }

  /** The settings of the editor's project; fresh defaults for an editor without one. */
  public static @NotNull CodeStyleSettings getSettings(@NotNull com.intellij.openapi.editor.Editor editor) {
    Project project = editor.getProject();
    return project != null ? getSettings(project) : new CodeStyleSettings();
  }

  /** The common settings of the file's language. */
  public static @NotNull com.intellij.psi.codeStyle.CommonCodeStyleSettings getLanguageSettings(@NotNull com.intellij.psi.PsiFile file) {
    return getLanguageSettings(file, file.getLanguage());
  }
}
