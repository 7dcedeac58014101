/*
 * The single Hexdump language; the private constructor keeps INSTANCE its only object.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump.lang;

import com.intellij.lang.Language;

public final class HexdumpLanguage extends Language {
  public static final HexdumpLanguage INSTANCE = new HexdumpLanguage();

  private HexdumpLanguage() {
    super("Hexdump");
  }
}
