// Stand-in for the host platform's CharFilter: decides what a character typed in a lookup does.
package com.intellij.codeInsight.lookup;

public abstract class CharFilter {
  public enum Result {
    ADD_TO_PREFIX, SELECT_ITEM_AND_FINISH_LOOKUP, HIDE_LOOKUP
  }
}
