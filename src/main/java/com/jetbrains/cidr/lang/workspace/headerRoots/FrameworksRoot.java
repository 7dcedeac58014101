/*
 * Resolves headers inside frameworks by walking a relative path one segment at a time.
 * processChildren hands the caller's processor to the abstract processFrameworks with a new empty
 * set and SDK frameworks included. resolveHeader starts at this root, calls processChildren on the
 * current item with a TargetFinder for each segment, and moves to the matched child. It returns a
 * virtual file only when the final match is a file.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.SystemInfo;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.intellij.psi.search.SpecificNameItemProcessor;

import gnu.trove.THashSet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FrameworksRoot extends HeadersSearchRoot {
    FrameworksRoot(Project project) {
        super(project);
    }

    @Override
    public final boolean processChildren(@NotNull PsiElementProcessor<PsiFileSystemItem> processor) {
        // Each call gets its own empty set, so no processed names carry over from one walk to the
        // next.
        return processFrameworks(processor, new THashSet<>());
    }

    public final boolean processFrameworks(@NotNull PsiElementProcessor<PsiFileSystemItem> processor,
                                           @NotNull Set<String> processed) {
        return processFrameworks(processor, processed, true);
    }

    public abstract boolean processFrameworks(@NotNull PsiElementProcessor<PsiFileSystemItem> processor,
                                              @NotNull Set<String> processed, boolean includeSdkFrameworks);

    @Nullable
    public VirtualFile resolveHeader(@NotNull String relativePath) {
        PsiFileSystemItem context = this;
        // The path is split on both '/' and '\\'; for "Foo/Bar.h" the first pass finds the child
        // named "Foo" under this root, then the second finds "Bar.h" among Foo's children.
        for (final String pathElement : StringUtil.tokenize(relativePath, "/\\")) {
            TargetFinder finder = new TargetFinder(pathElement);
            context.processChildren(finder);
            context = finder.getFound();

            // A null result means no child matched this segment, so the walk stops and the method
            // returns null.
            if (context == null) break;
        }

        // A path whose last segment matches a directory also yields null.
        return context instanceof PsiFile ? context.getVirtualFile() : null;
    }

    private static class TargetFinder extends SpecificNameItemProcessor {
        @Nullable
        private PsiFileSystemItem myFound;

        TargetFinder(@NotNull String name) {
            // On case-insensitive file systems the name is lowercased before it is handed to the
            // superclass.
            super(SystemInfo.isFileSystemCaseSensitive ? name : StringUtil.toLowerCase(name));
        }

        @Override
        public boolean execute(@NotNull PsiFileSystemItem element) {
            if (acceptItem(element.getName(), element.isDirectory())) {
                myFound = element;
                // Returning false stops the child walk at the first match, so myFound holds that
                // item.
                return false;
            }
            return true;
        }

        @Nullable
        public PsiFileSystemItem getFound() {
            return myFound;
        }
    }
}
