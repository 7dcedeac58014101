/*
 * Makes the keymap named "$default" the default on X Window systems and keeps the inherited choice
 * on all others.
 */
package com.jetbrains.cidr;

import com.intellij.openapi.keymap.impl.DefaultKeymap;
import com.intellij.openapi.util.SystemInfo;

import org.jetbrains.annotations.NotNull;

final class AppCodeKeymapManager extends DefaultKeymap {

  @NotNull
  @Override
  public String getDefaultKeymapName() {
    return SystemInfo.isXWindow ? "$default" : super.getDefaultKeymapName();
  }
}
