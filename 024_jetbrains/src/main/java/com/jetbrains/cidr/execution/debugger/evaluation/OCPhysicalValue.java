/*
 * Wraps one debugger-backend value (LLValue) as a displayable node and hands its value text, child
 * list and icon to a ValueRenderer chosen at construction by the backend's renderer factory.
 * Presentation is computed synchronously with a driver passed in, while child expansion is posted
 * as a command to the debug process and runs later with its own driver. Thread and frame are read
 * from the process on each call rather than stored. Type resolution parses the value's dynamic or
 * static type text against the PSI at the value's source position, inside a read action, and
 * returns a type only if it is an instance of one of the requested classes.
 */
package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.NullableComputable;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XCompositeNode;
import com.intellij.xdebugger.ui.DebuggerIcons;
import com.jetbrains.cidr.execution.debugger.OCDebugProcess;
import com.jetbrains.cidr.execution.debugger.backend.DebuggerBackendDriver;
import com.jetbrains.cidr.execution.debugger.backend.LLFrame;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.NSCollectionValueRenderer;
import com.jetbrains.cidr.execution.debugger.evaluation.renderers.ValueRenderer;
import com.jetbrains.objc.psi.OCElementFactory;
import com.jetbrains.objc.psi.OCTypeElement;
import com.jetbrains.objc.psi.types.OCType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class OCPhysicalValue extends OCValue {

  /**
   * Backend value this node represents; its reference expression is used both for evaluation and
   * for referencing.
   */
  @NotNull
  protected final LLValue myVar;
  /**
   * Renderer fixed for the life of this value; NSCollectionValueRenderer and PointerValueRenderer
   * keep per-expansion progress in it, so later child requests continue from where the previous
   * batch stopped.
   */
  @NotNull
  protected final ValueRenderer myRenderer;

  public OCPhysicalValue(@NotNull OCDebugProcess process,
                         @NotNull DebuggerBackendDriver driver,
                         @Nullable XSourcePosition position,
                         @NotNull LLValue var) {
    // The display name defaults to the backend value's own name.
    this(process, driver, position, var, var.getName());
  }

  public OCPhysicalValue(@NotNull OCDebugProcess process,
                         @NotNull DebuggerBackendDriver driver,
                         @Nullable XSourcePosition position,
                         @NotNull LLValue var,
                         @NotNull String displayName) {
    super(process, position, displayName);
    myVar = var;
    // The factory receives this half-built object, so the renderer is chosen from the value and
    // driver at construction time.
    myRenderer = getProcess().getDebuggerBackend().getValueRenderersFactory().createValueRenderer(driver, this);
  }

  @Nullable
  public LLFrame getFrame() {
    return getProcess().getCurrentFrame();
  }

  @NotNull
  @Override
  public String getEvaluationExpression() {
    return myVar.getReferenceExpression();
  }

  @NotNull
  public String getReferenceExpression() {
    return myVar.getReferenceExpression();
  }

  public int getThreadId() {
    return getProcess().getCurrentThreadId();
  }

  @NotNull
  public LLValue getVar() {
    return myVar;
  }

  public String getType() {
    return myVar.getBestType();
  }

  @Override
  @NotNull
  protected OCValue.PresentationData doComputePresentation(@NotNull final DebuggerBackendDriver driver) {
    // Uses the backend's best type text for display, which may differ from the type used by
    // resolveType.
    String type = getVar().getBestType();

    final ValueRenderer renderer = myRenderer;

    final boolean hasChildren = renderer.computeHasChildren(driver);
    // Collection renderers override the composite icon, so an NSArray or NSDictionary shows the
    // array icon even when it has children.
    Icon icon = hasChildren ? DebuggerIcons.VALUE_ICON : DebuggerIcons.PRIMITIVE_VALUE_ICON;
    if (renderer instanceof NSCollectionValueRenderer) {
      icon = DebuggerIcons.ARRAY_VALUE_ICON;
    }
    return new PresentationData(icon, type, renderer.computeValue(driver), hasChildren);
  }

  @Override
  public void computeChildren(@NotNull final XCompositeNode node) {

    // Children are fetched on the debugger command queue, not on the calling thread, so the node
    // is filled asynchronously.
    myProcess.postCommand(new OCDebugProcess.DebuggerImplicitCommand() {
      @Override
      public void run(@NotNull final DebuggerBackendDriver driver) throws ExecutionException {
        // Skips backend evaluation when the tree node has been discarded since the command was
        // queued.
        if (node.isObsolete()) return;

        try {
          myRenderer.computeChildren(driver, node);
        }
        catch (ExecutionException e) {
          // A backend failure is shown on the node itself instead of propagating to the command
          // queue.
          node.setErrorMessage(e.getMessage());
        }
      }
    });
  }

  /**
   * Shortcut that always dereferences to the terminal type.
   */
  @Nullable
  public OCType resolveTypeInRA(Class... klass) {
    return resolveTypeInRA(true, klass);
  }

  @Nullable
  public OCType resolveTypeInRA(final boolean toDereference, final Class... klasses) {
    return ApplicationManager.getApplication().runReadAction(new NullableComputable<OCType>() {

      @Override
      public OCType compute() {
        // PSI lookups would fail once the project is disposed, so null is returned instead.
        if (myProcess.getProject().isDisposed()) return null;
        return resolveType(toDereference, klasses);
      }
    });
  }

  @Nullable
  protected OCType resolveType(boolean toDereference, Class... klass) {
    XSourcePosition pos = myPosition;
    if (pos == null) return null;

    PsiFile psiFile = PsiManager.getInstance(myProcess.getProject()).findFile(pos.getFile());
    // The runtime type is tried first; only if it is absent or fails to resolve to a requested
    // class is the declared type tried.
    String type = getVar().getDynamicType();
    if (type != null) {
      OCType result = doResolveType(pos, type, psiFile, toDereference, klass);
      if (result != null) {
        return result;
      }
    }
    type = getVar().getType();
    OCType result = doResolveType(pos, type, psiFile, toDereference, klass);
    return result;
  }

  @Nullable
  private OCType doResolveType(@NotNull XSourcePosition pos, @NotNull String typeName, PsiFile psiFile, boolean toDereference, Class... klass) {
    PsiElement context = OCDebugProcess.getContextElement(pos, getProcess().getProject());
    if (context == null) return null;

    final OCTypeElement exp = OCElementFactory.typeElementFromTextOrNull(typeName, context);
    if (exp == null) return null;

    OCType expType = exp.getType();

    OCType terminalType = toDereference ? expType.getTerminalType() : expType;
    OCType resolvedTerminal = terminalType.resolve(psiFile);
    // Dereferencing is applied again after resolve because resolving can yield a type that still
    // has a terminal type of its own.
    resolvedTerminal = toDereference ? resolvedTerminal.getTerminalType() : resolvedTerminal;

    for (Class each : klass) {
      if (each.isInstance(resolvedTerminal)) {
        return resolvedTerminal;
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return getVar().toString();
  }

  @NotNull
  public ValueRenderer getRenderer() {
    return myRenderer;
  }


}
