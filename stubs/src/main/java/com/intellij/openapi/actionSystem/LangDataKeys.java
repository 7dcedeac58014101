// Stand-in for the host platform's LangDataKeys: data keys of language-aware UI.
package com.intellij.openapi.actionSystem;

import com.intellij.psi.PsiElement;

public class LangDataKeys extends PlatformDataKeys {
  public static final DataKey<PsiElement> TARGET_PSI_ELEMENT = DataKey.create("psi.TargetElement");

  public static final DataKey<com.intellij.ide.IdeView> IDE_VIEW = DataKey.create("IDEView");

  public static final DataKey<com.intellij.execution.configurations.RunProfile> RUN_PROFILE = ExecutionDataKeys.RUN_PROFILE;
  public static final DataKey<PsiElement[]> PSI_ELEMENT_ARRAY = DataKey.create("psi.Element.array");
  public static final DataKey<com.intellij.execution.ui.ConsoleView> CONSOLE_VIEW = DataKey.create("consoleView");
}
