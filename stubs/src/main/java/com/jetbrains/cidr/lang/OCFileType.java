// Stand-in for the C/C++ language engine's OCFileType: the file type of C, C++ and Objective-C sources, which the registered ClangFileType is.
package com.jetbrains.cidr.lang;

import com.intellij.openapi.fileTypes.FileType;
import com.jetbrains.cidr.lang.daemon.clang.clangd.language.ClangFileType;

public interface OCFileType extends FileType {
  ClangFileType INSTANCE = ClangFileType.Companion.getINSTANCE();
}
