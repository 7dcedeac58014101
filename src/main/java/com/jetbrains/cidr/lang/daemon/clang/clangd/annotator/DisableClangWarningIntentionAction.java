/*
 * Intention that switches a clang warning off project-wide by rewriting the comma-separated clang
 * warnings string in the clangd settings, then triggers rehighlighting. It is offered only while
 * clangd error display is on.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.annotator;

import com.intellij.codeInspection.SuppressIntentionAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;

import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

/**
 * Disables a clang warning by adding {@code -Wno-<warning>} to the clang warnings configured in the clangd settings.
 */
public class DisableClangWarningIntentionAction extends SuppressIntentionAction implements Iconable {
  @NotNull
  private final String myWarning;

  public DisableClangWarningIntentionAction(@NotNull String warning) {
    myWarning = warning;
  }

  @Override
  public void invoke(@NotNull Project project, Editor editor, @NotNull PsiElement element)
    throws IncorrectOperationException {
    ClangdSettings instance = ClangdSettings.getInstance(project);
    // Locks the settings object so this read-modify-write of the warnings string is not
    // interleaved with another one that locks the same instance.
    synchronized (instance) {
      instance.setClangWarnings(modifyConfiguration(instance.getClangWarnings()));
    }
    // Runs after the lock is released so highlighting picks up the new flags.
    ClangdSettings.rehighlight();
  }

  @Override
  public boolean isAvailable(@NotNull Project project, Editor editor, @NotNull PsiElement element) {
    ClangdSettings instance = ClangdSettings.getInstance(project);
    return instance.isClangdShowErrors();
  }

  @Nls
  @NotNull
  @Override
  public String getFamilyName() {
    // Family name equals the text, so each warning forms its own family.
    return getText();
  }

  @NotNull
  @Override
  public String getText() {
    return "Disable " + myWarning;
  }

  @Override
  public Icon getIcon(int flags) {
    return AllIcons.Actions.Cancel;
  }

  @NotNull
  private String modifyConfiguration(@NotNull String configuration) {
    // Example with warning "unused-variable" and configuration "-Wall, -Wunused-variable": the
    // split and trim give [-Wall, -Wunused-variable], the positive flag is removed, then
    // -Wno-unused-variable is added, giving "-Wall,-Wno-unused-variable".
    List<String> options = StringUtil.split(configuration, ",");
    options.replaceAll(String::trim);
    options.removeIf(option -> option.equals("-W" + myWarning));
    // The contains check keeps repeated invocations from adding duplicate -Wno- entries.
    if (!options.contains("-Wno-" + myWarning)) {
      options.add("-Wno-" + myWarning);
    }
    return StringUtil.join(options, ",");
  }
}
