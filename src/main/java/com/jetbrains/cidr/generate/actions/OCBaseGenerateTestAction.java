/*
 * Wraps one test handler as an action. The handler's title becomes the action's text. update and
 * actionPerformed each read the editor and file from their own event, and both defer to the same
 * handler.
 */
package com.jetbrains.cidr.generate.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.generate.handlers.OCAbstractGenerateTestHandler;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.psi.OCFile;

import org.jetbrains.annotations.NotNull;

/**
 * A Generate menu action that hands the editor to its test generator; shown only in files of the
 * action's language (its C++ variant included) where the generator applies at the caret.
 */
public class OCBaseGenerateTestAction extends AnAction {
  @NotNull private final OCAbstractGenerateTestHandler<?, ?, ?> myHandler;
  @NotNull private final CLanguageKind myLanguageKind;

  public OCBaseGenerateTestAction(@NotNull OCAbstractGenerateTestHandler<?, ?, ?> handler, @NotNull CLanguageKind languageKind) {
    super(handler.getTitle());
    myHandler = handler;
    myLanguageKind = languageKind;
  }

  @Override
  public void update(@NotNull AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    // The handler is asked only after the editor and language checks pass, so isValidFor never
    // gets a null editor or a non-OC file.
    e.getPresentation().setEnabledAndVisible(editor != null && isOfLanguage(file) && myHandler.isValidFor(editor, file));
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent e) {
    Editor editor = e.getData(CommonDataKeys.EDITOR);
    PsiFile file = e.getData(CommonDataKeys.PSI_FILE);
    // The event data is read again here and may differ from what update saw, so nulls are checked
    // a second time; if any is missing, nothing happens.
    if (editor != null && file != null && e.getProject() != null) myHandler.invoke(e.getProject(), editor, file);
  }

  private boolean isOfLanguage(PsiFile file) {
    if (!(file instanceof OCFile)) return false;
    OCLanguageKind kind = ((OCFile)file).getKind();
    // Each flag of the action's kind must also hold for the file, so an Objective-C++ action needs
    // a file that is both ObjC and C++. A kind with neither flag accepts any OC file.
    return (!myLanguageKind.isObjC() || kind.isObjC()) && (!myLanguageKind.isCpp() || kind.isCpp());
  }
}
