// Stand-in for the host platform's TextRange: a start and end offset in a text.
package com.intellij.openapi.util;

import org.jetbrains.annotations.NotNull;

public class TextRange {
  public static final TextRange EMPTY_RANGE = new TextRange(0, 0);

  private final int myStartOffset;
  private final int myEndOffset;

  public TextRange(int startOffset, int endOffset) {
    myStartOffset = startOffset;
    myEndOffset = endOffset;
  }

  public static @NotNull TextRange create(int startOffset, int endOffset) {
    return new TextRange(startOffset, endOffset);
  }

  public static @NotNull TextRange create(@NotNull Segment segment) {
    return new TextRange(segment.getStartOffset(), segment.getEndOffset());
  }

  public int getStartOffset() {
    return myStartOffset;
  }

  public int getEndOffset() {
    return myEndOffset;
  }

  public int getLength() {
    return myEndOffset - myStartOffset;
  }

  public @NotNull String substring(@NotNull String str) {
    return str.substring(myStartOffset, myEndOffset);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof TextRange && ((TextRange)o).myStartOffset == myStartOffset && ((TextRange)o).myEndOffset == myEndOffset;
  }

  @Override
  public int hashCode() {
    return myStartOffset + 31 * myEndOffset;
  }

  @Override
  public String toString() {
    return "(" + myStartOffset + "," + myEndOffset + ")";
  }

  public static @NotNull TextRange from(int offset, int length) {
    return new TextRange(offset, offset + length);
  }

  public @NotNull TextRange shiftLeft(int delta) {
    return new TextRange(getStartOffset() - delta, getEndOffset() - delta);
  }

  public boolean containsOffset(int offset) {
    return getStartOffset() <= offset && offset <= getEndOffset();
  }

  /** The part of this range that the given range, relative to this one's start, covers. */
  public @org.jetbrains.annotations.NotNull TextRange cutOut(@org.jetbrains.annotations.NotNull TextRange subRange) {
    return new TextRange(getStartOffset() + subRange.getStartOffset(), Math.min(getEndOffset(), getStartOffset() + subRange.getEndOffset()));
  }

  public boolean isEmpty() {
    return getStartOffset() >= getEndOffset();
  }

  public @NotNull TextRange shiftRight(int delta) {
    return new TextRange(getStartOffset() + delta, getEndOffset() + delta);
  }

  /** Whether the offset is in the range, its end excluded. */
  public boolean contains(int offset) {
    return getStartOffset() <= offset && offset < getEndOffset();
  }

  /** Whether the ranges overlap or touch. */
  public boolean intersects(@org.jetbrains.annotations.NotNull TextRange other) {
    return Math.max(getStartOffset(), other.getStartOffset()) <= Math.min(getEndOffset(), other.getEndOffset());
  }

  /** The range widened by lengthDelta at its end (narrowed when negative). */
  public @NotNull TextRange grown(int lengthDelta) {
    return new TextRange(myStartOffset, myEndOffset + lengthDelta);
  }

  /** The string with this range of it replaced. */
  public @NotNull String replace(@NotNull String original, @NotNull String replacement) {
    return original.substring(0, myStartOffset) + replacement + original.substring(myEndOffset);
  }
}
