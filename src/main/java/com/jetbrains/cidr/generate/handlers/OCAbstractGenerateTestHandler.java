/*
 * isValidFor and invoke repeat the same lookup: the nearest enclosing declarator of the subclass's
 * class at the caret, and the context the subclass builds from its symbol. invoke goes on to ask
 * for an insertion offset, fills the named code template and writes it in one undoable command.
 */
package com.jetbrains.cidr.generate.handlers;

import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cidr.lang.generate.actions.OCObjCActionContext;
import com.jetbrains.cidr.lang.psi.OCBlockStatement;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.symbols.OCSymbol;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the test generators: in the declaration around the caret it inserts the code template of
 * its name at the position the subclass picks, then selects the new body when it holds code, else
 * puts the caret into it.
 */
public abstract class OCAbstractGenerateTestHandler<PARENT extends OCSymbol, MEMBER extends OCSymbol, CONTEXT extends OCObjCActionContext<MEMBER>> {
  private static final Logger LOG = Logger.getInstance(OCAbstractGenerateTestHandler.class);

  @NotNull private final @NlsContexts.Command String myTitle;
  @NotNull private final @NonNls String myName;

  protected OCAbstractGenerateTestHandler(@NotNull @NlsContexts.Command String title, @NotNull @NonNls String name) {
    myTitle = title;
    myName = name;
  }

  @NotNull
  public @NlsContexts.Command String getTitle() {
    return myTitle;
  }

  /**
   * The kind of declaration the generated code goes into.
   */
  protected abstract Class<? extends OCSymbolDeclarator> getParentClass();

  @NotNull
  protected abstract CONTEXT evaluateActionContext(PARENT parent, @NotNull PsiElement element);

  /**
   * Where the code goes in the declaration; -1 when nowhere.
   */
  protected abstract int getInsertPos(@NotNull PsiElement element, int caretOffset, @Nullable PsiElement at,
                                      @NotNull List<MEMBER> members, @NotNull CONTEXT actionContext);

  /**
   * Whether the generated body is selected (to be typed over) rather than entered.
   */
  protected boolean shouldSelectResult(@NotNull OCBlockStatement body) {
    return false;
  }

  public boolean isValidFor(Editor editor, PsiFile file) {
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    OCSymbolDeclarator<?> declarator = getDeclarator(at);
    // A caret with no element under it, or outside any declarator of the chosen class, makes the
    // action unavailable.
    return declarator != null && evaluateContext(declarator, at).isValid();
  }

  public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
    int offset = editor.getCaretModel().getOffset();
    PsiElement at = file.findElementAt(offset);
    OCSymbolDeclarator<?> declarator = getDeclarator(at);
    if (declarator == null) return;
    CONTEXT context = evaluateContext(declarator, at);
    if (!context.isValid()) return;
    // No member list is gathered here, so getInsertPos always receives an empty list and has to
    // choose a position from the element, caret and context alone.
    int pos = getInsertPos(declarator, offset, at, Collections.emptyList(), context);
    if (pos < 0) return;

    String text;
    try {
      // The template is filled with an empty set of properties; a template that cannot be read is
      // logged and nothing is inserted.
      text = FileTemplateManager.getInstance(project).getCodeTemplate(myName).getText(new Properties());
    }
    catch (IOException e) {
      LOG.warn(e);
      return;
    }
    Document document = editor.getDocument();
    WriteCommandAction.writeCommandAction(project).withName(myTitle).run(() -> {
      document.insertString(pos, text);
      // Committing inside the command brings the PSI up to date with the new text, so the block
      // lookup below sees the inserted code.
      PsiDocumentManager.getInstance(project).commitDocument(document);
    });

    // The body is found through the last closing brace of the inserted text: for "void t() {\n}"
    // inserted at 100, the brace is at index 11, so bodyEnd is 111.
    int bodyEnd = pos + text.lastIndexOf('}');
    OCBlockStatement body = PsiTreeUtil.getParentOfType(file.findElementAt(bodyEnd), OCBlockStatement.class);
    if (body != null && shouldSelectResult(body)) {
      // The +1 and -1 leave the braces themselves out of the selection.
      editor.getSelectionModel().setSelection(body.getTextRange().getStartOffset() + 1, body.getTextRange().getEndOffset() - 1);
    }
    else {
      // Without a selection the caret lands on the last closing brace, just inside the body; text
      // with no brace puts the caret after all of it.
      editor.getCaretModel().moveToOffset(text.lastIndexOf('}') < 0 ? pos + text.length() : bodyEnd);
    }
  }

  @Nullable
  private OCSymbolDeclarator<?> getDeclarator(@Nullable PsiElement at) {
    return at == null ? null : PsiTreeUtil.getParentOfType(at, getParentClass());
  }

  @SuppressWarnings("unchecked")
  @NotNull
  private CONTEXT evaluateContext(@NotNull OCSymbolDeclarator<?> declarator, @NotNull PsiElement at) {
    // This cast is not checked, so the declarator class from getParentClass has to yield symbols
    // of type PARENT for the subclass's context code to work.
    return evaluateActionContext((PARENT)declarator.getSymbol(), at);
  }
}
