// Stand-in for the host platform's DocumentEx: a document that knows its range markers.
package com.intellij.openapi.editor.ex;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

public interface DocumentEx extends Document {
  boolean processRangeMarkersOverlappingWith(int start, int end, @NotNull Processor<? super RangeMarker> processor);

  /** Documents here take no bulk updates, so none is in one. */
  default boolean isInBulkUpdate() {
    return false;
  }

  default void setInBulkUpdate(boolean value) {
  }
}
