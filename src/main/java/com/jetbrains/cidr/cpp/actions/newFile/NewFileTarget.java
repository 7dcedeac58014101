/*
 * Destination that accepts a list of virtual files, returning a boolean, and supplies localized
 * additional-info text.
 */
package com.jetbrains.cidr.cpp.actions.newFile;

import com.intellij.openapi.vfs.VirtualFile;

import java.util.List;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public interface NewFileTarget {
    boolean addFiles(final List<VirtualFile> files);

    @NotNull
    @Nls String getAdditionalInfo();
}
