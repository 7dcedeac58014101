/*
 * Defines a read-only file type for memory hex dumps in HexdumpLanguage, kept as the one shared
 * INSTANCE because the constructor is private. Its icon is the class-file icon with a live
 * indicator.
 */
package com.jetbrains.cidr.execution.debugger.memory.hexdump.lang;

import com.intellij.execution.runners.ExecutionUtil;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.fileTypes.LanguageFileType;
import com.jetbrains.cidr.execution.CidrDebuggerBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HexdumpFileType extends LanguageFileType {
  public static final HexdumpFileType INSTANCE = new HexdumpFileType();

  private HexdumpFileType() {
    super(HexdumpLanguage.INSTANCE);
  }

  @Override
  @NotNull
  public String getName() {
    // The name "memory" differs from the default extension "hexdump"; lookups by name must use
    // "memory".
    return "memory";
  }

  @Override
  @NotNull
  public String getDescription() {
    return CidrDebuggerBundle.message("hex.dump.file.type");
  }

  @Override
  @NotNull
  public String getDefaultExtension() {
    return "hexdump";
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
