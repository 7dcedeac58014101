/*
 * Defines a read-only file type for disassembly text, kept as the one shared INSTANCE because the
 * constructor is private. Its language is the one registered under the ID "ASM" when such a
 * language exists, and plain text otherwise. The name is "disassembly", the extension "dis", and
 * the icon is the class-file icon with a live indicator.
 */
package com.jetbrains.cidr.execution.debugger.memory.disasm;

import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.icons.AllIcons;
import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.fileTypes.PlainTextLanguage;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DisasmFileType extends LanguageFileType {
  public static final DisasmFileType INSTANCE = new DisasmFileType();

  private DisasmFileType() {
    super(getAsmLanguage());
  }

  /**
   * Runs once, when INSTANCE is built; the plain-text fallback keeps the file type usable when no
   * "ASM" language is registered.
   */
  private static Language getAsmLanguage() {
    Language language = Language.findLanguageByID("ASM");
    if (language == null) {
      language = PlainTextLanguage.INSTANCE;
    }
    return language;
  }

  @Override
  @NotNull
  public String getName() {
    return "disassembly";
  }

  @Override
  @NotNull
  public String getDescription() {
    return CidrDebuggerBundle.message("disasm.file.type.description");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "dis";
  }

  @Override
  public boolean isReadOnly() {
    return true;
  }

  @Override
  @Nullable
  public Icon getIcon() {
    return ExecutionUtil.getLiveIndicator(AllIcons.FileTypes.JavaClass);
  }
}
