/*
 * Reports C and C++ names that break the project's naming-convention code style, and header guard
 * macros whose name does not fit the configured header guard pattern. Each report offers a rename
 * quick fix. buildVisitor decides whether a file is checked at all. The inner Visitor sends
 * declarators, namespaces, struct-likes, defines and some using statements to
 * validateNamingConvention. The exception is the define that is the file's own header guard, which
 * goes to validateHeaderGuardStylePattern. Each problem carries a RenameElementFix holding the
 * suggested name, with the message reused as the fix text.
 */
package com.jetbrains.cidr.lang.inspections;

import com.intellij.application.options.CodeStyleConfigurableWrapper;
import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ui.GridBag;
import com.intellij.util.ui.JBUI;
import com.jetbrains.cidr.lang.preprocessor.OCHeaderGuardInfo;
import com.jetbrains.cidr.lang.preprocessor.OCHeaderGuardUtil;
import com.jetbrains.cidr.lang.psi.OCCppNamespace;
import com.jetbrains.cidr.lang.psi.OCCppUsingStatement;
import com.jetbrains.cidr.lang.psi.OCDeclarator;
import com.jetbrains.cidr.lang.psi.OCDefineDirective;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.psi.OCStructLike;
import com.jetbrains.cidr.lang.psi.OCSymbolDeclarator;
import com.jetbrains.cidr.lang.psi.impl.OCDefineDirectiveImpl;
import com.jetbrains.cidr.lang.psi.impl.OCMacroReferenceElementImpl;
import com.jetbrains.cidr.lang.psi.visitors.OCVisitor;
import com.jetbrains.cidr.lang.quickfixes.OCPsiElementQuickFix;
import com.jetbrains.cidr.lang.refactoring.OCNamingConventionUtil;
import com.jetbrains.cidr.lang.refactoring.rename.OCInplaceRenameHandler;
import com.jetbrains.cidr.lang.refactoring.rename.OCInplaceRenamer;
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettingsProvider;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.OCSymbolKind;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCStructSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCSymbolWithQualifiedName;
import com.jetbrains.cidr.lang.types.OCStructType;
import com.jetbrains.cidr.lang.types.OCType;
import com.jetbrains.cidr.lang.types.visitors.OCTypeEqualityVisitor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCInconsistentNamingInspection extends OCInspections.GeneralCpp {
  /**
   * Read from both the file's and the project's user data. In unit test mode the inspection
   * reports nothing unless either one holds Boolean.TRUE.
   */
  public static final Key<Boolean> INCONSISTENT_NAMING_UNIT_TEST_MODE = Key.create("INCONSISTENT_NAMING_UNIT_TEST_MODE");

  @Override
  @Nls
  @NotNull
  public String getDisplayName() {
    return "Inconsistent Naming";
  }

  @Override
  @NotNull
  public HighlightDisplayLevel getDefaultLevel() {
    return HighlightDisplayLevel.WEAK_WARNING;
  }

  @Override
  public boolean isEnabledByDefault() {
    return false;
  }

  @Override
  protected boolean worksWithClangd() {
    return true;
  }

  @Nullable
  @Override
  public JComponent createOptionsPanel() {
    final JPanel panel = new JPanel(new GridBagLayout());
    final GridBag bag = new GridBag()
      .setDefaultWeightX(1)
      .setDefaultWeightY(1)
      .setDefaultInsets(JBUI.insets(5))
      .setDefaultAnchor(GridBagConstraints.NORTHWEST);

    // The panel holds only a link. It opens the code style configurable whose original class is
    // OCCodeStyleSettingsProvider and selects its "Naming Convention" tab, so the rules are edited
    // there, not in this panel.
    panel.add(OCInspectionUtil.createLinkToConfigurable(
                "Edit Code Style Settings", CodeStyleConfigurableWrapper.class,
                configurable -> ((CodeStyleConfigurableWrapper)configurable).getOriginalClass() == OCCodeStyleSettingsProvider.class,
                configurable -> ((CodeStyleConfigurableWrapper)configurable).selectTab("Naming Convention")),
              bag.nextLine());
    return panel;
  }

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, final boolean isOnTheFly) {
    final PsiFile file = holder.getFile();
    // Comparing with != Boolean.TRUE treats a missing value and false alike, so both must be
    // absent or false for the empty visitor to be returned.
    if (ApplicationManager.getApplication().isUnitTestMode() && file.getUserData(INCONSISTENT_NAMING_UNIT_TEST_MODE) != Boolean.TRUE &&
        holder.getProject().getUserData(INCONSISTENT_NAMING_UNIT_TEST_MODE) != Boolean.TRUE) {
      return PsiElementVisitor.EMPTY_VISITOR;
    }
    // Files that are not OCFile instances, or are outside project sources, get the empty visitor
    // and are never checked.
    return file instanceof OCFile && ((OCFile)file).isInProjectSources() ? new Visitor((OCFile)file, holder) : PsiElementVisitor.EMPTY_VISITOR;
  }

  private class Visitor extends OCVisitor {
    private final ProblemsHolder myHolder;
    /**
     * Stays null for non-header files outside unit test mode, and whenever the cached lookup
     * returns none. In either case every define is treated as an ordinary macro.
     */
    private final @Nullable OCHeaderGuardInfo myHeaderGuardInfo;

    Visitor(@NotNull final OCFile file, @NotNull final ProblemsHolder holder) {
      // Header guards are only looked up for header files (and always in unit tests)
      myHeaderGuardInfo = ApplicationManager.getApplication().isUnitTestMode() || file.isHeader()
                          ? OCHeaderGuardUtil.findCachedHeaderGuard(file, true)
                          : null;
      myHolder = holder;
    }

    @Override
    public void visitDeclarator(OCDeclarator declarator) {
      validateNamingConvention(declarator.getName(), declarator, declarator.getNameIdentifier());
    }

    @Override
    public void visitNamespace(final OCCppNamespace namespace) {
      validateNamingConvention(namespace.getName(), namespace, namespace.getNameIdentifier());
    }

    @Override
    public void visitStructLike(OCStructLike struct) {
      validateNamingConvention(struct.getName(), struct, struct.getNameIdentifier());
    }

    @Override
    public void visitDefineDirective(OCDefineDirectiveImpl directive) {
      // An identity comparison: only the exact directive recorded as the guard's define is checked
      // against the header guard pattern, and every other define goes through the normal macro
      // naming rules.
      if (myHeaderGuardInfo != null && myHeaderGuardInfo.getDefineDirective() == directive) {
        validateHeaderGuardStylePattern(directive);
      }
      else {
        validateNamingConvention(directive.getName(), directive, directive.getNameIdentifier());
      }
    }

    @Override
    public void visitUsingStatement(OCCppUsingStatement usingStatement) {
      // Using statements for which isNamespaceUsing is true are not checked; only the other forms
      // are.
      if (!usingStatement.isNamespaceUsing()) {
        validateNamingConvention(usingStatement.getName(), usingStatement, usingStatement.getNameIdentifier());
      }
    }

    /**
     * Returns without reporting when there is no symbol, when the naming utility says to ignore
     * the symbol, when the name is null or empty, or when there is no identifier to highlight.
     */
    private void validateNamingConvention(@Nullable final String name, @NotNull final OCSymbolDeclarator<?> symbolDeclarator, @Nullable final PsiElement nameIdentifier) {
      final OCSymbol symbol = symbolDeclarator.getSymbol();
      if (symbol == null || OCNamingConventionUtil.shouldIgnoreNamingConventionForSymbol(symbol) || StringUtil.isEmpty(name) || nameIdentifier == null) {
        return;
      }
      final OCResolveContext resolveContext = OCResolveContext.forPsi(symbolDeclarator);
      // Overriding member functions are skipped, since their name is tied to the base member they
      // override.
      if (symbol instanceof OCFunctionSymbol && isOverrideMemberFunction((OCFunctionSymbol)symbol, resolveContext)) {
        return;
      }

      final Project project = symbolDeclarator.getProject();
      final OCSymbolKind symbolKind = symbol.getKind();
      if (!OCNamingConventionUtil.matchesToNamingConvention(name, symbolKind, symbol, resolveContext, project)) {
        final String suggestedName = OCNamingConventionUtil.applyNamingConvention(name, symbolKind, symbol, resolveContext, project);
        // An empty suggestion means there is no name to offer, so nothing is reported even though
        // the name failed the convention.
        if (!suggestedName.isEmpty()) {
          final String message = getInspectionMessage(suggestedName);
          // The warning is placed on the name identifier, while the fix renames the whole
          // declarator element.
          registerProblem(myHolder, null, null, myHolder.isOnTheFly(), nameIdentifier, message,
                          "CIDR", ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RenameElementFix(symbolDeclarator, suggestedName, message));
        }
      }
    }

    /**
     * Only called when myHeaderGuardInfo is non-null, because visitDefineDirective checks that
     * first, so the later dereferences rely on that.
     */
    private void validateHeaderGuardStylePattern(@NotNull final OCDefineDirective defineDirective) {
      final PsiFile file = defineDirective.getContainingFile();
      final VirtualFile virtualFile = file.getVirtualFile();
      // Both the pattern check and the suggested name are derived from the file path, so a file
      // without a virtual file cannot be judged and is skipped.
      if (virtualFile == null) {
        return;
      }
      final String filePath = virtualFile.getPath();
      final Project project = myHolder.getProject();
      if (OCHeaderGuardUtil.headerGuardMatchesPattern(myHeaderGuardInfo.getHeaderGuardName(), filePath, project)) {
        return;
      }
      final String suggestedHeaderGuardName = OCHeaderGuardUtil.buildHeaderGuardName(filePath, project);
      // The warning goes on the macro reference inside the guard's opening #ifndef, not on the
      // #define. If no such reference exists, or the suggestion is empty, nothing is reported.
      final PsiElement macroReference = PsiTreeUtil.findChildOfType(myHeaderGuardInfo.getBeginIfndefDirective(), OCMacroReferenceElementImpl.class);
      if (StringUtil.isNotEmpty(suggestedHeaderGuardName) && macroReference != null) {
        final String message = getRenameHeaderGuardMessage(suggestedHeaderGuardName);
        // The quick fix targets the define directive, so the rename starts from the #define even
        // though the highlight sits on the #ifndef.
        registerProblem(myHolder, null, null, myHolder.isOnTheFly(), macroReference, message,
                        "CIDR", ProblemHighlightType.GENERIC_ERROR_OR_WARNING, new RenameElementFix(defineDirective, suggestedHeaderGuardName, message));
      }
    }

    /**
     * Returns true if the symbol is marked override. Otherwise it returns true only when its owner
     * resolves to a struct and a base type member of the same name passes the test below. Free
     * functions, and owners that do not resolve to a struct, give false.
     */
    private boolean isOverrideMemberFunction(@NotNull final OCFunctionSymbol functionSymbol, @NotNull final OCResolveContext context) {
      if (functionSymbol.isOverride()) {
        return true;
      }
      final OCSymbolWithQualifiedName functionSymbolOwner = functionSymbol.getResolvedOwner(context);
      if (!(functionSymbolOwner instanceof OCStructSymbol)) {
        return false;
      }
      // A Ref is used because the callback lambda cannot assign to a local variable.
      final Ref<Boolean> isOverrideMemberFunction = Ref.create(false);
      final OCType functionType = functionSymbol.getResolvedType(context);
      // A base class member overridden by this function is a virtual function with the same signature
      OCStructType.processMembersInBaseTypes((OCStructSymbol)functionSymbolOwner, functionSymbol.getName(), false, false,
                                parentMember -> {
        // The first callback accepts a base member only if it is a virtual function whose resolved
        // signature equals this function's resolved type. Non-function members and non-virtual
        // functions are rejected.
        if (parentMember instanceof OCFunctionSymbol) {
          final OCFunctionSymbol parentMemberFunction = (OCFunctionSymbol)parentMember;
          final OCTypeEqualityVisitor equalityVisitor = new OCTypeEqualityVisitor(parentMemberFunction.getResolvedType(context), true, context);
          if (parentMemberFunction.isVirtual() && equalityVisitor.isFunctionSignatureEqual(functionType)) {
            return true;
          }
        }
        return false;
      }, parentMember -> {
        // The second callback is the one that records a match by setting the flag that the method
        // returns.
        isOverrideMemberFunction.set(true);
        return true;
      }, context);
      return isOverrideMemberFunction.get();
    }
  }

  /**
   * A quick fix that starts an in-place rename of its element to a fixed suggested name. The same
   * message serves as both the family name and the displayed text.
   */
  static class RenameElementFix extends OCPsiElementQuickFix<PsiElement> {
    @NotNull
    private final String myNewName;
    @NotNull
    private final String myMessage;

    RenameElementFix(@NotNull PsiElement elementToRename, @NotNull String newName, @NotNull String message) {
      super(elementToRename);
      myNewName = newName;
      myMessage = message;
    }

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
      return myMessage;
    }

    @Override
    protected String getTextInternal() {
      return myMessage;
    }

    @Override
    protected void invoke(PsiFile file, @NotNull PsiElement element) {
      // The rename is driven through the currently selected text editor. If none is selected, the
      // fix does nothing.
      final Editor editor = FileEditorManager.getInstance(file.getProject()).getSelectedTextEditor();
      if (editor == null) {
        return;
      }

      // The handler's renamer is cast to OCInplaceRenamer. A null renamer leaves the element
      // unchanged.
      final OCInplaceRenamer renamer = (OCInplaceRenamer)new OCInplaceRenameHandler().createRenamer(element, editor);
      if (renamer != null) {
        renamer.performRenameInner(element, myNewName);
      }
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false means invoke runs outside a write action.
      return false;
    }
  }

  private static String getInspectionMessage(@NotNull String suggestedName) {
    // For example, the suggested name fooBar gives the message Rename to "fooBar".
    return "Rename to " + StringUtil.wrapWithDoubleQuote(suggestedName);
  }

  private static String getRenameHeaderGuardMessage(@NotNull String suggestedHeaderGuardName) {
    // For example, the suggestion FOO_H gives the message Rename header guard to "FOO_H".
    return "Rename header guard to " + StringUtil.wrapWithDoubleQuote(suggestedHeaderGuardName);
  }

}
