// Stand-in for the host platform's DirectoryFileType: a file type whose files are directories (bundles).
package com.intellij.openapi.fileTypes;

public interface DirectoryFileType extends FileType {
}
