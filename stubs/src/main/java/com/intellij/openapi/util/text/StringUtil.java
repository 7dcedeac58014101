// Stand-in for the host platform's StringUtil: string helpers.
package com.intellij.openapi.util.text;

import com.intellij.openapi.progress.ProcessCanceledException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtil {
  private StringUtil() {
  }

  public static boolean equalsIgnoreCase(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    if (s1 == null || s2 == null) return s1 == s2;
    return s1.toString().equalsIgnoreCase(s2.toString());
  }

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  /** A char sequence whose reads throw ProcessCanceledException once the given milliseconds have passed. */
  public static @NotNull CharSequence newBombedCharSequence(@NotNull CharSequence sequence, long delay) {
    long deadline = System.currentTimeMillis() + delay;
    return new BombedCharSequence(sequence, deadline);
  }

  private static final class BombedCharSequence implements CharSequence {
    private final CharSequence delegate;
    private final long deadline;

    BombedCharSequence(CharSequence delegate, long deadline) {
      this.delegate = delegate;
      this.deadline = deadline;
    }

    @Override
    public int length() {
      return delegate.length();
    }

    @Override
    public char charAt(int index) {
      if (System.currentTimeMillis() > deadline) throw new ProcessCanceledException();
      return delegate.charAt(index);
    }

    @Override
    public @NotNull CharSequence subSequence(int start, int end) {
      return new BombedCharSequence(delegate.subSequence(start, end), deadline);
    }

    @Override
    public @NotNull String toString() {
      return delegate.toString();
    }
  }
}
