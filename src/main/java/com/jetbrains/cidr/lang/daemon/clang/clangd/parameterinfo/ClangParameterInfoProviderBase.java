/*
 * Shows clangd's signature help as parameter info. On creation and on each update, a subclass's
 * findElement locates the argument list at the caret. requestSignatures then asks the clangd
 * service for signatureHelp at that offset and waits for the answer. toSignatures turns the answer
 * into Signature items whose ranges index into the label. Creation stores them as the hint's
 * items, updates only move the current parameter or close the hint, and updateUI highlights that
 * parameter's range.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.parameterinfo;

import com.intellij.lang.parameterInfo.CreateParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoContext;
import com.intellij.lang.parameterInfo.ParameterInfoHandlerWithTabActionSupport;
import com.intellij.lang.parameterInfo.ParameterInfoUIContext;
import com.intellij.lang.parameterInfo.UpdateParameterInfoContext;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.ClangLanguageServiceProvider;
import com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.ClangdLanguageService;
import com.jetbrains.cidr.lang.daemon.clang.clangd.settings.ClangdSettings;
import org.eclipse.lsp4j.ParameterInformation;
import org.eclipse.lsp4j.SignatureHelp;
import org.eclipse.lsp4j.SignatureInformation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Parameter info from clangd: the signatures of the call at the caret (textDocument/signatureHelp),
 * with the parameter the caret is in highlighted. Subclasses find the call's argument list in the
 * tree of their language.
 */
public abstract class ClangParameterInfoProviderBase<ParameterOwner extends PsiElement, ActualParameter extends PsiElement>
  implements ParameterInfoHandlerWithTabActionSupport<ParameterOwner, ClangParameterInfoProviderBase.Signature, ActualParameter> {
  private static final Logger LOG = Logger.getInstance(ClangParameterInfoProviderBase.class);
  /**
   * Longest wait for clangd's reply in milliseconds; the calling thread blocks this long at most
   * on every create and update.
   */
  private static final long SIGNATURE_HELP_TIMEOUT_MS = 1000;

  /**
   * A signature as clangd writes it, with the ranges of its parameters in the label and the one the
   * caret is in.
   */
  public static final class Signature {
    @NotNull public final String label;
    @NotNull public final List<TextRange> parameterRanges;
    public final int activeParameter;

    Signature(@NotNull String label, @NotNull List<TextRange> parameterRanges, int activeParameter) {
      this.label = label;
      this.parameterRanges = parameterRanges;
      this.activeParameter = activeParameter;
    }
  }

  /**
   * Whether clangd serves the project.
   */
  public boolean isEnabled(@NotNull ParameterInfoContext context) {
    return ClangdSettings.getInstance(context.getProject()).isClangdOn();
  }

  /**
   * The argument list of the call at the offset, or null when the caret is in none.
   */
  @Nullable
  public abstract ParameterOwner findElement(int offset, @NotNull PsiFile file);

  @Nullable
  @Override
  public ParameterOwner findElementForParameterInfo(@NotNull CreateParameterInfoContext context) {
    // When clangd is off or no argument list is found, the result is null and no request is sent.
    ParameterOwner owner = isEnabled(context) ? findElement(context.getOffset(), context.getFile()) : null;
    if (owner == null) return null;
    List<Signature> signatures = requestSignatures(context.getFile(), context.getOffset());
    // An empty answer, including a timeout or failed request, means no hint is shown.
    if (signatures.isEmpty()) return null;
    context.setItemsToShow(signatures.toArray());
    return owner;
  }

  @Override
  public void showParameterInfo(@NotNull ParameterOwner element, @NotNull CreateParameterInfoContext context) {
    context.showHint(element, element.getTextRange().getStartOffset(), this);
  }

  @Nullable
  @Override
  public ParameterOwner findElementForUpdatingParameterInfo(@NotNull UpdateParameterInfoContext context) {
    return isEnabled(context) ? findElement(context.getOffset(), context.getFile()) : null;
  }

  @Override
  public void updateParameterInfo(@NotNull ParameterOwner parameterOwner, @NotNull UpdateParameterInfoContext context) {
    // Every update asks clangd again; the items set at creation stay, and only the first
    // signature's active parameter becomes the current one.
    List<Signature> signatures = requestSignatures(context.getFile(), context.getOffset());
    if (signatures.isEmpty()) {
      // No signatures, e.g. when the request failed, close the open hint.
      context.removeHint();
    }
    else {
      context.setCurrentParameter(signatures.get(0).activeParameter);
    }
  }

  /**
   * Shows the signature with the current parameter highlighted (none when the index is past its
   * parameters).
   */
  @Override
  public void updateUI(Signature signature, @NotNull ParameterInfoUIContext context) {
    int index = context.getCurrentParameterIndex();
    // An index outside the ranges, e.g. 2 for two parameters or -1, leaves range null, and the -1
    // offsets show the label unhighlighted.
    TextRange range = index >= 0 && index < signature.parameterRanges.size() ? signature.parameterRanges.get(index) : null;
    context.setupUIComponentPresentation(signature.label, range == null ? -1 : range.getStartOffset(), range == null ? -1 : range.getEndOffset(),
                                         false, false, false, null);
  }

  @NotNull
  private static List<Signature> requestSignatures(@NotNull PsiFile file, int offset) {
    VirtualFile virtualFile = file.getVirtualFile();
    ClangLanguageService service = ClangLanguageServiceProvider.getLanguageService(file.getProject());
    // Without a virtual file or a clangd-backed service there is nothing to ask, so the result is
    // empty.
    if (virtualFile == null || !(service instanceof ClangdLanguageService)) return List.of();
    try {
      return toSignatures(((ClangdLanguageService)service).signatureHelp(virtualFile, offset)
                            .get(SIGNATURE_HELP_TIMEOUT_MS, TimeUnit.MILLISECONDS));
    }
    catch (ProcessCanceledException e) {
      // Cancellation must propagate to the platform, so it is not swallowed like the other
      // failures.
      throw e;
    }
    catch (Exception e) {
      LOG.debug("No signature help", e);
      return List.of();
    }
  }

  /**
   * Clangd's answer as signatures: a parameter labelled by text is found in the signature's label
   * after the previous one; a signature's own active parameter goes before the answer's.
   */
  @NotNull
  public static List<Signature> toSignatures(@Nullable SignatureHelp help) {
    List<Signature> signatures = new ArrayList<>();
    if (help == null || help.getSignatures() == null) return signatures;
    for (SignatureInformation information : help.getSignatures()) {
      String label = information.getLabel();
      List<TextRange> ranges = new ArrayList<>();
      // Search start for text labels; it moves past each found parameter so equal labels map to
      // successive places, e.g. in "f(int, int)" the two "int" labels get 2..5 and 7..10 instead
      // of both 2..5.
      int from = 0;
      for (ParameterInformation parameter : information.getParameters() == null ? List.<ParameterInformation>of() : information.getParameters()) {
        TextRange range;
        if (parameter.getLabel().isRight()) {
          range = new TextRange(parameter.getLabel().getRight().getFirst(), parameter.getLabel().getRight().getSecond());
        }
        else {
          // E.g. in label "f(int a, int b)", "int a" is found at 2, giving 2..7, then searching
          // from 7 finds "int b" at 9, giving 9..14.
          int start = label.indexOf(parameter.getLabel().getLeft(), from);
          // A text label not found ends the loop, so it and all later parameters get no range and
          // nothing is highlighted for them.
          if (start < 0) break;
          range = new TextRange(start, start + parameter.getLabel().getLeft().length());
        }
        ranges.add(range);
        from = range.getEndOffset();
      }
      // The signature's own active parameter wins over the answer-wide one; with neither, 0 is
      // used.
      Integer active = information.getActiveParameter() != null ? information.getActiveParameter() : help.getActiveParameter();
      signatures.add(new Signature(label, ranges, active == null ? 0 : active));
    }
    return signatures;
  }
}
