package com.jetbrains.cidr.lang.autoImport;

import com.intellij.codeInsight.intention.IntentionAction;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.jetbrains.cidr.lang.preprocessor.OCResolveRootAndConfiguration;
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells auto-import how a header is to be included from a file of the configurations it supports, and offers to
 * register header search paths for headers that no search path reaches.
 */
public interface OCAutoImportHelper {
  ExtensionPointName<OCAutoImportHelper> EP_NAME = ExtensionPointName.create("cidr.lang.autoImportHelper");

  boolean supports(@NotNull OCResolveRootAndConfiguration rootAndConfiguration);

  /** Hands each way of including the file to the processor; false when the processor stopped. */
  boolean processPathSpecificationToInclude(@NotNull Project project,
                                            @Nullable VirtualFile targetFile,
                                            @NotNull VirtualFile fileToImport,
                                            @NotNull OCResolveRootAndConfiguration rootAndConfig,
                                            @NotNull Processor<ImportSpecification> processor);

  void addHeaderSearchPath(@NotNull Project project, @Nullable VirtualFile targetFile, @NotNull VirtualFile fileToImport);

  @NotNull
  Iterable<IntentionAction> getAddHeaderSearchPathFixes(@NotNull Project project, @NotNull VirtualFile targetFile,
                                                        @NotNull String fileNameToImport);

  /** A path to write in an include directive, the kind of search path that finds it, and whether that path must be added first. */
  final class ImportSpecification {
    public enum Kind {
      PROJECT_HEADER, USER_HEADER_SEARCH_PATH, SYSTEM_HEADER_SEARCH_PATH, FRAMEWORK;

      public static @NotNull Kind fromHeaderSearchPathKind(@NotNull HeadersSearchPath.Kind kind) {
        switch (kind) {
          case USER:
            return USER_HEADER_SEARCH_PATH;
          case FRAMEWORKS:
          case SYSTEM_FRAMEWORKS:
            return FRAMEWORK;
          default:
            return SYSTEM_HEADER_SEARCH_PATH;
        }
      }
    }

    public final String path;
    public final Kind kind;
    public final boolean needsHeaderSearchPath;

    public ImportSpecification(@NotNull String path, @NotNull Kind kind) {
      this(path, kind, false);
    }

    public ImportSpecification(@NotNull String path, @NotNull Kind kind, boolean needsHeaderSearchPath) {
      this.path = path;
      this.kind = kind;
      this.needsHeaderSearchPath = needsHeaderSearchPath;
    }
  }
}
