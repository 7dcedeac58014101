/*
 * Gives a CMake command argument its editor behaviour, classifying it by where it sits in its
 * enclosing command arguments: as the first argument of a function or macro declaration, as the
 * first argument of an end command, or as a target name matched by per-command patterns. Those
 * checks decide the cached reference, the icon and the definition lookup. Name and value come from
 * the literal child without variable evaluation, and renaming rewrites only getContentsRange
 * through the element manipulator. Most methods require a literal child and an enclosing
 * CMakeCommandArguments, which they assert.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.ElementManipulators;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.ReferenceProvidersRegistry;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cmake.completion.CMakeCompletionUtils;
import com.jetbrains.cmake.editor.CMakeArgumentPresentation;
import com.jetbrains.cmake.interpreter.CMakeInterpreter;
import com.jetbrains.cmake.interpreter.CMakeScope;
import com.jetbrains.cmake.psi.util.CMakePsiUtils;
import com.jetbrains.cmake.psi.util.CMakeTargetUtils;
import com.jetbrains.cmake.resolve.command.CMakeCommandEndDefinitionPsiReference;
import com.jetbrains.cmake.resolve.target.CMakeTargetPsiReference;

import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ALL")
public abstract class CMakeArgumentImplMixin extends CMakeElementBase implements CMakeArgument {
  /**
   * Fallback for command names with no pattern entry, so checkForPattern always has an array to
   * scan and returns false for unknown commands.
   */
  private static final CMakeTargetUtils.ITargetArgumentPattern[] NO_PATTERNS = {};

  public CMakeArgumentImplMixin(@NotNull final ASTNode node) {
    super(node);
  }

  /**
   * The assertion only fires when assertions are enabled; otherwise a missing literal comes back
   * as null despite the annotation.
   */
  public @NotNull PsiElement getLiteralNotNull() {
    final PsiElement literal = getCMakeLiteral();
    assert (literal != null);
    return literal;
  }

  @Override
  public boolean isBracketArgument() {
    // Classification rests on the first child token alone: a bracket-start token marks a bracket
    // argument, and a quote token marks a quoted one.
    return getFirstChild().getNode().getElementType() == CMakeTokenTypes.BRACKET_ARG_START;
  }

  @Override
  public boolean isQuotedArgument() {
    return getFirstChild().getNode().getElementType() == CMakeTokenTypes.QUOTE;
  }

  /**
   * Semantic analysis function used to expand unquoted argument to the list of
   * string arguments.
   */
  public void expandIntoArgumentList(@NotNull final List<String> result, @NotNull final CMakeScope scope) {
    // The bracket check comes before evaluation, so bracket text is added raw and never passed
    // through the scope.
    final String literalText = getLiteralNotNull().getText();
    if (isBracketArgument()) {
      // bracket argument is not to be expanded
      result.add(literalText);
    }
    else {
      final boolean quotedArgument = isQuotedArgument();

      // When eval returns null, nothing is added for either form. A non-null quoted result is
      // added as a single element even if it is empty, while an unquoted one may add zero or more
      // elements after list splitting.
      final String expanded = scope.eval(literalText);
      if (expanded != null) {
        if (quotedArgument) {
          // always inserts one value
          result.add(expanded);
        }
        else {
          // expand as a list argument
          CMakeInterpreter.expandListArgument(expanded, result);
        }
      } // otherwise nothing inserted
    }
  }

  @Override
  public @Nullable PsiPolyVariantReference getReference() {
    // The result is cached with this element as its dependency, so it is rebuilt after the element
    // changes; a null result is cached as well.
    return CachedValuesManager.getCachedValue(this, () ->
      CachedValueProvider.Result.create(createReference(), this)
    );
  }

  private @Nullable PsiPolyVariantReference createReference() {
    // The end-name check runs with matching disabled, so the first argument of any endfunction or
    // endmacro gets this reference even when its text differs from the routine name. Target
    // references apply only otherwise.
    if (isEndCommandDefinitionName(false)) {
      return new CMakeCommandEndDefinitionPsiReference(this);
    }
    if (isCMakeTargetReferenceName()) {
      // The range spans the whole argument text from offset 0, delimiters included.
      return new CMakeTargetPsiReference(this, new TextRange(0, getTextRange().getLength()));
    }
    return null;
  }

  @Override
  public PsiReference @NotNull [] getReferences() {
    // This element's own reference, if any, goes first, ahead of the provider-contributed ones.
    final PsiReference thisContextReference = getReference();
    final PsiReference[] contributedReferences = ReferenceProvidersRegistry.getReferencesFromProviders(this);
    if (thisContextReference != null) {
      return ArrayUtil.prepend(thisContextReference, contributedReferences);
    }
    else {
      return contributedReferences;
    }
  }

  @Override
  public @Nullable Icon getIcon(int flags) {
    // Routine icons take priority over target icons; a target definition whose icon lookup returns
    // null falls through to the default icon.
    if (isFunctionName() || isEndFunctionName()) {
      return CMakeCompletionUtils.getRoutineIcon(true);
    }
    if (isMacroName() || isEndMacroName()) {
      return CMakeCompletionUtils.getRoutineIcon(false);
    }
    if (isCMakeTargetDefinitionName()) {
      final Icon targetIcon = CMakeTargetUtils.getTargetDefinitionIcon(this);
      if (targetIcon != null) {
        return targetIcon;
      }
    }
    return super.getIcon(flags);
  }

  @NotNull
  @Override
  public String getName() {
    // The name is the unevaluated value, so variable references stay as written.
    return getValue();
  }

  public PsiElement setName(@NonNls @NotNull String newName) throws IncorrectOperationException {
    // Only the contents range is replaced, which leaves the surrounding delimiters in place.
    ElementManipulators.getManipulator(this).handleContentChange(this, getContentsRange(), newName);
    return this;
  }

  @Override
  public @NotNull String getValue() {
    final CMakeLiteral literalElement = getCMakeLiteral();
    if (literalElement == null) {
      return "";
    }
    // A missing literal gives an empty string rather than failing.
    final String literalValue = CMakeArgumentManipulator.getValueFromCMakeLiteralNoEval(literalElement.getText());
    return literalValue;
  }

  /**
   * Returns bounds of an unquoted (and unbracketed) content of the
   * argument.
   */
  public @NotNull TextRange getContentsRange() {
    final PsiElement literal = getLiteralNotNull();
    // The literal's offset is relative to this argument, so the range is in argument-local
    // coordinates.
    final int naiveOffset = literal.getStartOffsetInParent();
    final TextRange naiveBounds = new TextRange(naiveOffset, naiveOffset + literal.getTextLength());
    // simplest scenario (unquoted argument)
    if (!isBracketArgument()) {
      return naiveBounds;
    }
    // more complex one: if bracketed argument has quotes around it, we need to exclude
    // them as well
    final String arg = literal.getText();
    if (!(arg.startsWith("\"") && arg.endsWith("\""))) {
      return naiveBounds;
    }
    // Example: a literal at offset 3 with text length 7 gives [3,10), shifted to [4,11), then
    // shrunk at the end to [4,9), dropping both quote characters.
    return naiveBounds.shiftRight(1).grown(-2);
  }

  /**
   * Returns <b>true</b> if the argument is capable of function name.
   */
  public boolean isFunctionName() {
    final CMakeCommandArguments commandArguments = getParentCommandArguments();
    // Identity comparison: only the exact first argument element qualifies, not a later argument
    // with the same text.
    return commandArguments.isFunctionDeclarationParameters()
           && commandArguments.getFirstArgument() == this;
  }

  public boolean isEndFunctionName() {
    final CMakeCommandArguments commandArguments = getParentCommandArguments();
    return commandArguments.isEndFunctionParameters()
           && commandArguments.getFirstArgument() == this;
  }

  public boolean isMacroName() {
    final CMakeCommandArguments commandArguments = getParentCommandArguments();
    return commandArguments.isMacroDeclarationParameters()
           && commandArguments.getFirstArgument() == this;
  }

  public boolean isEndMacroName() {
    final CMakeCommandArguments commandArguments = getParentCommandArguments();
    return commandArguments.isEndMacroParameters()
           && commandArguments.getFirstArgument() == this;
  }

  public boolean isCommandDefinitionName() {
    return isFunctionName() || isMacroName();
  }

  /**
   * With matching enabled, the end argument must have the same literal text as the first argument
   * of the enclosing routine. For example, endfunction(foo) inside function(foo) is true and
   * endfunction(bar) is false, while with matching disabled both are true. The cast assumes the
   * command arguments' grandparent is a CMakeRoutine.
   */
  public boolean isEndCommandDefinitionName(boolean matchWithDefinitionArgument) {
    if (isEndFunctionName() || isEndMacroName()) {
      if (!matchWithDefinitionArgument) {
        return true;
      }
      final CMakeRoutine routine = (CMakeRoutine)getParentCommandArguments().getParent().getParent();
      final CMakeArgument routineNameArgument = routine.getFirstArgument();

      return routineNameArgument != null
             ? StringUtil.equals(CMakePsiUtils.getLiteralText(routineNameArgument), CMakePsiUtils.getLiteralText(this))
             : false;
    }
    else {
      return false;
    }
  }

  public boolean isCMakeTargetDefinitionName() {
    return checkForPattern(CMakeTargetUtils.TargetDefinitionCommandPatterns);
  }

  public boolean isCMakeTargetReferenceName() {
    return checkForPattern(CMakeTargetUtils.TargetReferenceCommandPatterns);
  }

  private boolean checkForPattern(final Map<String, CMakeTargetUtils.ITargetArgumentPattern[]> patternMap) {
    final CMakeCommandArguments commandArguments = getParentCommandArguments();
    final PsiElement commandPsi = commandArguments.getParent();
    if (commandPsi instanceof CMakeCommand) {
      // Lowercasing makes the lookup case-insensitive, and a null command name becomes an empty
      // key, which normally finds no patterns.
      final String commandName = StringUtil.notNullize(StringUtil.toLowerCase(CMakePsiUtils.findCommandName((CMakeCommand)commandPsi)));
      final CMakeTargetUtils.ITargetArgumentPattern[] patterns = patternMap.getOrDefault(commandName, NO_PATTERNS);
      // The argument counts as a match if any pattern registered for the command accepts it.
      return ContainerUtil.exists(patterns, pattern -> pattern.isTargetReference(this));
    }
    return false;
  }

  public @Nullable CMakeArgument getCommandDefinitionName() {
    if (isCommandDefinitionName()) {
      return this;
    }
    // For a matching end argument, the routine's own name argument is returned instead of this
    // element, linking the end command back to its declaration.
    if (isEndCommandDefinitionName(true)) {
      final CMakeCommandArguments definition = getParentCommandArguments();
      if (definition.isEndMacroParameters() || definition.isEndFunctionParameters()) {
        final CMakeRoutine routine = (CMakeRoutine)definition.getParent().getParent();
        final CMakeArgument routineNameArgument = routine.getFirstArgument();
        if (routineNameArgument != null) {
          return routineNameArgument;
        }
      }
    }
    return null;
  }

  @Override
  public @Nullable CMakeArgument getNextArgument() {
    // Skips any intervening non-argument siblings to reach the nearest argument.
    return PsiTreeUtil.getNextSiblingOfType(this, CMakeArgument.class);
  }

  @Override
  public @Nullable CMakeArgument getPreviousArgument() {
    return PsiTreeUtil.getPrevSiblingOfType(this, CMakeArgument.class);
  }

  @Override
  public @NotNull CMakeCommandArguments getParentCommandArguments() {
    // A strict search starts at the parent, so this element itself is never returned.
    final CMakeCommandArguments parentCommandArguments =
      PsiTreeUtil.getParentOfType(this, CMakeCommandArguments.class, true);
    assert (parentCommandArguments != null);
    return parentCommandArguments;
  }

  public @NotNull ItemPresentation getPresentation() {
    return new CMakeArgumentPresentation(this);
  }

  public @Nullable PsiElement getNameIdentifier() {
    // The argument itself acts as the name identifier, so its full text is what gets highlighted
    // and renamed.
    return this;
  }
}
