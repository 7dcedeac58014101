// Stand-in for the host platform's DocumentEvent: one change of a document's text.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import org.jetbrains.annotations.NotNull;

import java.util.EventObject;

/**
 * A document change, whose source is the document; subclasses supply its details.
 */
public abstract class DocumentEvent extends EventObject {
  protected DocumentEvent(@NotNull Document document) {
    super(document);
  }

  public @NotNull Document getDocument() {
    return (Document)getSource();
  }

  public abstract int getOffset();

  public abstract int getOldLength();

  public abstract int getNewLength();

  public abstract @NotNull CharSequence getOldFragment();

  public abstract @NotNull CharSequence getNewFragment();

  public abstract long getOldTimeStamp();

  public boolean isWholeTextReplaced() {
    return false;
  }
}
