// Stand-in for the host platform's StringPattern: conditions on a string.
package com.intellij.patterns;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public class StringPattern implements ElementPattern<String> {
  private final Predicate<String> myCondition;

  public StringPattern() {
    this(s -> true);
  }

  private StringPattern(@NotNull Predicate<String> condition) {
    myCondition = condition;
  }

  @Override
  public boolean accepts(@Nullable Object o) {
    return o instanceof String && myCondition.test((String)o);
  }

  public @NotNull StringPattern with(@NotNull PatternCondition<? super String> condition) {
    // Conditions get a null context here; the platform passes the match context.
    return new StringPattern(myCondition.and(s -> condition.accepts(s, null)));
  }
}
