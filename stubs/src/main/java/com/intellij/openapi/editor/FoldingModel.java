// Stand-in for the host platform's FoldingModel: the folded regions of an editor, kept in the order of their offsets.
package com.intellij.openapi.editor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FoldingModel {
  private final List<FoldRegion> myRegions = new ArrayList<>();

  public synchronized FoldRegion @NotNull [] getAllFoldRegions() {
    return myRegions.toArray(new FoldRegion[0]);
  }

  /** A region folding the text between the offsets into the placeholder; none for an empty range. */
  public synchronized @Nullable FoldRegion addFoldRegion(int startOffset, int endOffset, @NotNull String placeholderText) {
    if (startOffset >= endOffset) return null;
    FoldRegion region = new FoldRegion(startOffset, endOffset, placeholderText);
    myRegions.add(region);
    myRegions.sort(Comparator.comparingInt(FoldRegion::getStartOffset));
    return region;
  }

  public synchronized void removeFoldRegion(@NotNull FoldRegion region) {
    myRegions.remove(region);
  }

  /** Runs the changes to the folds as one; nothing is drawn here, so they are made at once. */
  public synchronized void runBatchFoldingOperation(@NotNull Runnable operation) {
    operation.run();
  }
}
