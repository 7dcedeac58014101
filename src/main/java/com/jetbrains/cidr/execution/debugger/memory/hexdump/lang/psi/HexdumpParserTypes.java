/*
 * Declares five element types, all tagged with the one Hexdump language instance.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump.lang.psi;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.cidr.execution.debugger.memory.hexdump.lang.HexdumpLanguage;

/**
 * The token types of the memory view's hexdump text.
 */
public interface HexdumpParserTypes {
  /**
   * Interface fields are static and final, so each type is made once and can be compared by
   * identity.
   */
  IElementType LINE_COMMENT = new IElementType("LINE_COMMENT", HexdumpLanguage.INSTANCE);
  IElementType BLOCK_COMMENT = new IElementType("BLOCK_COMMENT", HexdumpLanguage.INSTANCE);
  IElementType LABEL = new IElementType("LABEL", HexdumpLanguage.INSTANCE);
  IElementType DIRECTIVE_NAME = new IElementType("DIRECTIVE_NAME", HexdumpLanguage.INSTANCE);
  IElementType FOLDING_PLACEHOLDER = new IElementType("FOLDING_PLACEHOLDER", HexdumpLanguage.INSTANCE);
}
