// Stand-in for the host platform's CompletionResultSet: collects the items a completion offers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

public class CompletionResultSet {
  private final List<LookupElement> myElements = new ArrayList<>();

  public void addElement(@NotNull LookupElement element) {
    myElements.add(element);
  }

  public void addAllElements(@NotNull Iterable<? extends LookupElement> elements) {
    for (LookupElement element : elements) addElement(element);
  }

  public @NotNull List<LookupElement> getElements() {
    return myElements;
  }

  private final List<String> myAdvertisements = new ArrayList<>();

  /** A hint shown at the bottom of the lookup. */
  public void addLookupAdvertisement(@NotNull String text) {
    myAdvertisements.add(text);
  }

  public @NotNull List<String> getLookupAdvertisements() {
    return myAdvertisements;
  }
  private PrefixMatcher myPrefixMatcher;
  private boolean myStopped;

  /** The result set with the matcher that filters the items added to it. */
  public @NotNull CompletionResultSet withPrefixMatcher(@NotNull PrefixMatcher matcher) {
    myPrefixMatcher = matcher;
    return this;
  }

  public PrefixMatcher getPrefixMatcher() {
    return myPrefixMatcher;
  }

  /** No later contributor adds to this completion. */
  public void stopHere() {
    myStopped = true;
  }

  public boolean isStopped() {
    return myStopped;
  }

  /** The result set whose matching ignores case; this stand-in does not filter by case. */
  public @NotNull CompletionResultSet caseInsensitive() {
    return this;
  }
}
