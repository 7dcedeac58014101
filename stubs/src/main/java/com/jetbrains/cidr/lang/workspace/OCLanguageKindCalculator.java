// Stand-in for the C-family language engine's OCLanguageKindCalculator: the language of a source file told from its extension only.
package com.jetbrains.cidr.lang.workspace;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.io.FileUtilRt;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.CLanguageKind;
import com.jetbrains.cidr.lang.OCLanguageKind;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Locale;

public final class OCLanguageKindCalculator {
  private OCLanguageKindCalculator() {
  }

  /** The language of a source file name's extension (.c, .m, .mm, C++ extensions); null for headers and other files. */
  public static @Nullable OCLanguageKind calculateMinimalKindByExtension(@Nullable Project project, @NotNull String fileName) {
    switch (FileUtilRt.getExtension(fileName).toLowerCase(Locale.ROOT)) {
      case "c": return CLanguageKind.C;
      case "m": return CLanguageKind.OBJ_C;
      case "mm": return CLanguageKind.OBJ_CPP;
      case "cc": case "cp": case "cpp": case "cxx": case "c++": return CLanguageKind.CPP;
      default: return null;
    }
  }

  /** The language the file's type (here: its extension) gives, else null. */
  public static @Nullable OCLanguageKind tryFileTypeAndExtension(@Nullable Project project, @NotNull VirtualFile file) {
    return calculateMinimalKindByExtension(project, file.getName());
  }

  /** The language the configuration declares for the file, else the one its extension gives. */
  public static @Nullable OCLanguageKind calculateLanguageKind(@Nullable OCResolveConfiguration configuration, @NotNull VirtualFile file,
                                                               @NotNull Project project, boolean ignoreHeaders) {
    OCLanguageKind declared = configuration == null ? null : configuration.getDeclaredLanguageKind(file);
    return declared != null ? declared : tryFileTypeAndExtension(project, file);
  }
}
