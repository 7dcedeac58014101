// Stand-in for the host platform's TextEditorHighlightingPass: one step of highlighting a document: collect, then apply.
package com.intellij.codeHighlighting;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.project.Project;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses supply the two steps, and the final methods call them straight through.
 */
public abstract class TextEditorHighlightingPass {
  protected final @NotNull Project myProject;
  protected final @Nullable Document myDocument;
  private int myId;

  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document) {
    myProject = project;
    myDocument = document;
  }

  /**
   * This stub drops runIntentionPassAfter, while the platform keeps it to decide whether the
   * intentions pass runs after this one.
   */
  protected TextEditorHighlightingPass(@NotNull Project project, @Nullable Document document, boolean runIntentionPassAfter) {
    this(project, document);
  }

  public abstract void doCollectInformation(@NotNull ProgressIndicator progress);

  public abstract void doApplyInformationToEditor();

  /** Runs both steps, collecting first. */
  public final void collectInformation(@NotNull ProgressIndicator progress) {
    doCollectInformation(progress);
  }

  public final void applyInformationToEditor() {
    doApplyInformationToEditor();
  }

  public int getId() {
    return myId;
  }

  public void setId(int id) {
    myId = id;
  }

  public @Nullable Document getDocument() {
    return myDocument;
  }

  /** The colors the highlights are painted with: the global scheme. */
  protected @NotNull com.intellij.openapi.editor.colors.EditorColorsScheme getColorsScheme() {
    return com.intellij.openapi.editor.colors.EditorColorsManager.getInstance().getGlobalScheme();
  }
}
