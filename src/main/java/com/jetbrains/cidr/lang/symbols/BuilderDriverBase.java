/*
 * Adds the build context to the tree reader: the inclusion context, its language kind, the
 * optional file, the project, and the processor that receives each OCSymbol built. A copy
 * constructor makes a driver over the same tree and context.
 */
package com.jetbrains.cidr.lang.symbols;

import com.intellij.lang.NodeStructure;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Processor;
import com.intellij.util.diff.FlyweightCapableTreeStructure;
import com.jetbrains.cidr.lang.OCLanguageKind;
import com.jetbrains.cidr.lang.preprocessor.OCInclusionContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BuilderDriverBase<T> extends BuilderDriver<T>
{
    @NotNull
    protected final OCInclusionContext context;
    @NotNull
    protected final OCLanguageKind myLanguageKind;
    @Nullable
    protected final VirtualFile myVirtualFile;
    @NotNull
    protected final Processor<OCSymbol> builder;
    @NotNull
    protected final Project project;
    
    protected BuilderDriverBase(@NotNull OCInclusionContext context, @Nullable String text, @NotNull FlyweightCapableTreeStructure<T> structure, @NotNull NodeStructure<T> nodeStructure, @NotNull Processor<OCSymbol> builder, @Nullable VirtualFile virtualFile, @NotNull Project project, int offset)
    {
        super(text, structure, nodeStructure, offset);
        this.context = context;
        // Read once from the context at construction, so later changes in the context are not seen
        // here.
        this.myLanguageKind = context.getLanguageKind();
        myVirtualFile = virtualFile;
        this.builder = builder;
        this.project = project;
    }

    /**
     * Passes on every reference and the start offset as they are. The copy shares the same tree,
     * text, processor and context objects with the original.
     */
    public BuilderDriverBase(@NotNull BuilderDriverBase<T> original) {
        this(original.context, original.text, original.structure, original.nodeStructure, original.builder, original.myVirtualFile, original.project, original.myStartOffset);
    }
}
