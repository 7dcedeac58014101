// Stand-in for the host platform's TipAndTrickManager: the key that turns a project's tips off.
package com.intellij.ide.util;

import com.intellij.openapi.util.Key;

public interface TipAndTrickManager {
  Key<Boolean> DISABLE_TIPS_FOR_PROJECT = Key.create("DISABLE_TIPS_FOR_PROJECT");
}
