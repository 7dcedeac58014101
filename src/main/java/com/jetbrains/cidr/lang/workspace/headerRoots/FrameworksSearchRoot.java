/*
 * Provides a framework search root backed by a single directory, either held directly as a
 * VirtualFile (Transient) or reached through a VirtualFilePointer (Pointer). Both variants scan
 * for frameworks by passing their resolved directory to AppleFramework.processFrameworksUnder.
 * Module map locations are gathered by running a FrameworkRootModuleMapCollector over this root's
 * children, which in turn goes through processFrameworks. Equality and hashing depend only on the
 * wrapped file or pointer, together with the concrete class.
 */
package com.jetbrains.cidr.lang.workspace.headerRoots;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.pointers.VirtualFilePointer;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.search.PsiElementProcessor;
import com.jetbrains.cidr.lang.modulemap.resolve.FrameworkRootModuleMapCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class FrameworksSearchRoot extends FrameworksRoot {
    @NotNull
    public static FrameworksSearchRoot create(@NotNull Project project, @NotNull VirtualFile file) {
        // The Transient variant keeps the given file, so its validity follows that file object.
        return new Transient(project, file);
    }

    @NotNull
    public static FrameworksSearchRoot create(@NotNull Project project, @NotNull VirtualFilePointer pointer) {
        // The Pointer variant resolves the file through the pointer on every getVirtualFile call,
        // so the directory can come and go while the root stays the same.
        return new Pointer(project, pointer);
    }

    private FrameworksSearchRoot(@NotNull Project project) {
        super(project);
    }

    @NotNull
    public abstract String getUrl();

    @NotNull
    @Override
    public String getName() {
        return "Frameworks Search Root";
    }

    @Override
    public boolean processFrameworks(@NotNull PsiElementProcessor<PsiFileSystemItem> processor,
                                     @NotNull Set<String> processed, boolean includeSdkFrameworks) {
        // includeSdkFrameworks is not read here; only the frameworks under this root's own
        // directory are visited, and that directory may be null for a Pointer whose target is
        // missing.
        return AppleFramework.processFrameworksUnder(this, getVirtualFile(), processor, processed);
    }

    @Override
    @NotNull
    public Collection<? extends HeadersSearchRoot> getPossibleModuleMapLocations() {
        Collection<HeadersSearchRoot> roots = new ArrayList<>();
        // The collector adds found locations to the roots list passed to it; that list is returned
        // after the walk finishes.
        processChildren(new FrameworkRootModuleMapCollector(myProject, roots));
        return roots;
    }

    @Override
    public String toString() {
        // Uses the URL rather than the file, so a Pointer whose target is missing still prints its
        // location.
        return "FrameworksSearchRoot: " + getUrl();
    }

    private static class Transient extends FrameworksSearchRoot {
        @NotNull
        private final VirtualFile myRoot;

        public Transient(@NotNull Project project, @NotNull VirtualFile root) {
            super(project);
            myRoot = root;
        }

        @Nullable
        @Override
        public VirtualFile getVirtualFile() {
            return myRoot;
        }

        @NotNull
        @Override
        public String getUrl() {
            return myRoot.getUrl();
        }

        @Override
        public boolean isValid() {
            return myRoot.isValid();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing classes means a Transient never equals a Pointer, even when both refer to
            // the same directory.
            if (o == null || getClass() != o.getClass()) return false;
            Transient aTransient = (Transient) o;
            return myRoot.equals(aTransient.myRoot);
        }

        @Override
        public int hashCode() {
            return Objects.hash(myRoot);
        }
    }

    private static class Pointer extends FrameworksSearchRoot {
        @NotNull
        private final VirtualFilePointer myRootPointer;

        public Pointer(@NotNull Project project, @NotNull VirtualFilePointer root) {
            super(project);
            myRootPointer = root;
        }

        @Nullable
        @Override
        public VirtualFile getVirtualFile() {
            // Returns null while the pointer's target does not exist.
            return myRootPointer.getFile();
        }

        @NotNull
        @Override
        public String getUrl() {
            return myRootPointer.getUrl();
        }

        @Override
        public boolean isValid() {
            return myRootPointer.isValid();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Pointer pointer = (Pointer) o;
            return myRootPointer.equals(pointer.myRootPointer);
        }

        @Override
        public int hashCode() {
            return Objects.hash(myRootPointer);
        }
    }
}
