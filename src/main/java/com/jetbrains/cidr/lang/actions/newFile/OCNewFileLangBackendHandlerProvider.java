package com.jetbrains.cidr.lang.actions.newFile;

import com.intellij.openapi.fileTypes.FileType;
import com.jetbrains.cidr.lang.OCFileType;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the new-file actions the handler of the language engine that edits C-family files: the file
 * type their new files get. The engine in this build is the one of OCFileType.
 */
public final class OCNewFileLangBackendHandlerProvider {
  public interface Handler {
    @NotNull FileType getFileType();
  }

  private static final Handler OC_HANDLER = () -> OCFileType.INSTANCE;

  private OCNewFileLangBackendHandlerProvider() {
  }

  @NotNull
  public static Handler getHandler() {
    return OC_HANDLER;
  }
}
