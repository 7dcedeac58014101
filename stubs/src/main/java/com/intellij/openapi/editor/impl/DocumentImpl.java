// Stand-in for the host platform's DocumentImpl: an editable text whose range markers follow the edits.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.ex.DocumentEx;
import com.intellij.util.Processor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class DocumentImpl implements DocumentEx {
  private final StringBuilder myText;
  private final List<RangeMarker> myMarkers = new ArrayList<>();

  public DocumentImpl(@NotNull CharSequence text) {
    myText = new StringBuilder(text);
  }

  @Override
  public synchronized @NotNull CharSequence getCharsSequence() {
    return myText.toString();
  }

  @Override
  public synchronized int getTextLength() {
    return myText.length();
  }

  @Override
  public synchronized int getLineCount() {
    int count = 1;
    for (int i = 0; i < myText.length(); i++) {
      if (myText.charAt(i) == '\n') count++;
    }
    return count;
  }

  @Override
  public synchronized int getLineStartOffset(int line) {
    int offset = 0;
    for (int l = 0; l < line; l++) {
      int next = myText.indexOf("\n", offset);
      if (next < 0) throw new IndexOutOfBoundsException("Wrong line: " + line + ". Available lines count: " + getLineCount());
      offset = next + 1;
    }
    return offset;
  }

  @Override
  public synchronized int getLineEndOffset(int line) {
    int start = getLineStartOffset(line);
    int end = myText.indexOf("\n", start);
    return end < 0 ? myText.length() : end;
  }

  @Override
  public synchronized int getLineNumber(int offset) {
    if (offset < 0 || offset > myText.length()) throw new IndexOutOfBoundsException("Wrong offset: " + offset);
    int line = 0;
    for (int i = 0; i < offset; i++) {
      if (myText.charAt(i) == '\n') line++;
    }
    return line;
  }

  @Override
  public synchronized @NotNull RangeMarker createRangeMarker(int startOffset, int endOffset) {
    RangeMarker marker = new RangeMarker(this, startOffset, endOffset);
    myMarkers.add(marker);
    return marker;
  }

  /** The count of the document's changes. */
  private long myModificationStamp;

  @Override
  public synchronized long getModificationStamp() {
    return myModificationStamp;
  }

  @Override
  public synchronized void insertString(int offset, @NotNull CharSequence s) {
    // No DocumentListener hears this change, and no write action is required. The platform
    // document asserts write access and notifies its listeners.
    myModificationStamp++;
    myText.insert(offset, s);
    for (RangeMarker marker : liveMarkers()) marker.textInserted(offset, s.length());
  }

  @Override
  public synchronized void deleteString(int startOffset, int endOffset) {
    myModificationStamp++;
    myText.delete(startOffset, endOffset);
    for (RangeMarker marker : liveMarkers()) marker.textDeleted(startOffset, endOffset);
  }

  @Override
  public synchronized void replaceString(int startOffset, int endOffset, @NotNull CharSequence s) {
    // Unlike the platform document, this is two changes here, a delete and then an insert. Each
    // one raises the stamp, so one replace adds 2, and markers see the deletion before the
    // insertion.
    deleteString(startOffset, endOffset);
    insertString(startOffset, s);
  }

  @Override
  public synchronized void setText(@NotNull CharSequence text) {
    replaceString(0, myText.length(), text);
  }

  @Override
  public synchronized boolean processRangeMarkersOverlappingWith(int start, int end, @NotNull Processor<? super RangeMarker> processor) {
    for (RangeMarker marker : liveMarkers()) {
      if (marker.getStartOffset() <= end && start <= marker.getEndOffset() && !processor.process(marker)) return false;
    }
    return true;
  }

  private List<RangeMarker> liveMarkers() {
    myMarkers.removeIf(RangeMarker::isDisposed);
    return new ArrayList<>(myMarkers);
  }
}
