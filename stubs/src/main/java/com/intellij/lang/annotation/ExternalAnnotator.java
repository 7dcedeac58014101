// Stand-in for the host platform's ExternalAnnotator: annotates a file from the results of an outside tool, in three steps.
package com.intellij.lang.annotation;

import com.intellij.psi.PsiFile;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ExternalAnnotator<InitialInfoType, AnnotationResultType> {
  /** What the tool needs, taken from the file; null skips the file. */
  public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file) {
    return null;
  }

  /** Runs the tool; may take long. */
  public @Nullable AnnotationResultType doAnnotate(InitialInfoType collectedInfo) {
    return null;
  }

  /** Turns the tool's results into annotations. */
  public void apply(@NotNull PsiFile file, AnnotationResultType annotationResult, @NotNull AnnotationHolder holder) {
  }

  /** What the tool needs, taken from the file open in the editor. */
  public @Nullable InitialInfoType collectInformation(@NotNull PsiFile file, @NotNull com.intellij.openapi.editor.Editor editor, boolean hasErrors) {
    return collectInformation(file);
  }

  /** The short name of the batch inspection that runs this annotator; null when there is none. */
  public @Nullable String getPairedBatchInspectionShortName() {
    return null;
  }
}
