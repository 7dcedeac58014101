/*
 * Lets an image be dropped onto an assigned image spec in an asset catalog. The image can be a
 * plain image file or the file already assigned to another spec. isValidTarget and canMove accept
 * only an ImageSpecPsiElement whose spec is assigned. doMove asks that spec for a destination and
 * copies the file there inside a write action, wrapped in an undoable global command. It then
 * assigns the result to the target spec. A plain file is copied; a file taken from another spec is
 * moved, and that spec is cleared.
 */
package com.jetbrains.cidr.xcode.model.xcassets.psi;

import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.refactoring.copy.CopyFilesOrDirectoriesHandler;
import com.intellij.refactoring.move.MoveCallback;
import com.intellij.refactoring.move.MoveHandlerDelegate;
import com.jetbrains.cidr.AppCodeBundle;
import com.jetbrains.cidr.lang.OCLog;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSetData;
import com.jetbrains.cidr.xcode.model.xcassets.ImageSpec;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssetCatalogMoveHandlerDelegate extends MoveHandlerDelegate {
    @Override
    public boolean isValidTarget(PsiElement target, PsiElement[] sources) {
        // Both checks must pass: the target must be an assigned spec, and the selection must be
        // exactly one usable image.
        return getTargetSpec(target) != null && getSource(sources) != null;
    }

    @Override
    public void doMove(Project project, PsiElement[] elements, @Nullable PsiElement targetContainer, @Nullable MoveCallback callback) {
        final Source source = getSource(elements);
        OCLog.LOG.assertTrue(source != null);

        final ImageSpec spec = getTargetSpec(targetContainer);
        OCLog.LOG.assertTrue(spec != null);

        final PsiFile file = source.getFile();
        final boolean copy = source.shouldCopy();
        // The destination directory and file name are computed before the command starts and are
        // then used inside the write action.
        final Pair<PsiDirectory, String> info = spec.getFileInfo(file, copy);
        final Runnable runnable = () -> {
            try {
                final PsiDirectory directory = info.first;
                final String fileName = info.second;
                // If the destination already holds this very file, nothing is copied or deleted,
                // and the spec is just pointed at it.
                final boolean sameFile = directory.findFile(fileName) == file;
                final PsiFile newFile = sameFile ? file : CopyFilesOrDirectoriesHandler.copyToDirectory(file, fileName, directory);
                if (newFile != null) {
                    // The original is deleted only for a move whose copy landed somewhere else;
                    // deleting when sameFile is true would remove the file being assigned.
                    if (!copy && !sameFile) {
                        //noinspection ConstantConditions
                        file.delete();
                    }
                    // The source spec is cleared before the target is set. Dropping a spec's own
                    // file onto that same spec therefore still leaves it assigned.
                    source.handleMove();
                    spec.setFile(newFile);
                }
            } catch (IOException ex) {
                // The error dialog is posted with invokeLater so it appears on the UI thread after
                // the write action has finished.
                OCLog.LOG.warn(ex);
                ApplicationManager.getApplication().invokeLater(() -> Messages.showErrorDialog(
                    project, ex.getMessage(), AppCodeBundle.message("xcassets.assign.image.to.asset.catalog")));
            }
        };
        // File changes need a write action, and the command makes them a single undoable step. It
        // is marked global because it changes files rather than one document.
        CommandProcessor.getInstance().executeCommand(
            project,
            () -> {
                ApplicationManager.getApplication().runWriteAction(runnable);
                CommandProcessor.getInstance().markCurrentCommandAsGlobal(project);
            },
            AppCodeBundle.message("xcassets.assign.image.to.asset.catalog"),
            null
        );
    }

    @Override
    public boolean canMove(DataContext dataContext) {
        return getTargetSpec(LangDataKeys.TARGET_PSI_ELEMENT.getData(dataContext)) != null;
    }

    @Nullable
    private static ImageSpec getTargetSpec(@Nullable PsiElement element) {
        // Anything that is not a spec element, or a spec with no assignment, yields null and is
        // rejected as a target.
        if (!(element instanceof ImageSpecPsiElement)) return null;
        final ImageSpec spec = ((ImageSpecPsiElement)element).getImageSpec();
        return spec.isUnassigned() ? null : spec;
    }

    @Nullable
    private static Source getSource(final PsiElement @Nullable [] elements) {
        // A null selection, an empty one or a multi-element one is never handled.
        if (elements == null || elements.length != 1) return null;
        final PsiElement element = elements[0];
        if (element instanceof PsiFile) {
            final PsiFile file = (PsiFile)element;
            // A plain image file is copied into the catalog, so the original stays where it was.
            return !ImageSetData.isValidImage(file) ? null : new Source(file, true);
        }
        if (element instanceof ImageSpecPsiElement) {
            final ImageSpec spec = ((ImageSpecPsiElement)element).getImageSpec();
            final PsiFile file = spec.findFile();
            // A file taken from another spec is moved rather than copied, and handleMove then
            // unassigns that spec.
            return file == null || !ImageSetData.isValidImage(file) ? null : new Source(file, false) {
                @Override
                public void handleMove() {
                    spec.setFile(null);
                }
            };
        }
        return null;
    }

    /**
     * Holds the file to place, whether to copy or move it, and a hook that doMove runs only after
     * the file is placed successfully; the base hook does nothing.
     */
    private static class Source {
        @NotNull private final PsiFile myFile;
        private final boolean myCopy;

        Source(@NotNull PsiFile file, boolean copy) {
            myFile = file;
            myCopy = copy;
        }

        private @NotNull PsiFile getFile() {
            return myFile;
        }

        private boolean shouldCopy() {
            return myCopy;
        }

        public void handleMove() { }
    }
}
