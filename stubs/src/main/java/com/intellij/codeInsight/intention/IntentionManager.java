// Stand-in for the host platform's IntentionManager: here only the key an intention sets to hide its options submenu.
package com.intellij.codeInsight.intention;

import com.intellij.openapi.util.Key;

public final class IntentionManager {
  private IntentionManager() {
  }

  /** False on an intention: the intention popup shows no options submenu for it. */
  public static final Key<Boolean> SHOW_INTENTION_OPTIONS_KEY = Key.create("SHOW_INTENTION_OPTIONS_KEY");
}
