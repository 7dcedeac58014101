package com.jetbrains.cmake.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.cmake.psi.CMakeArgument;
import com.jetbrains.cmake.psi.CMakeCommand;
import com.jetbrains.cmake.psi.util.CMakePsiUtils;

import icons.CMakeIcons;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers shared by the CMake completion and presentation code.
 */
public final class CMakeCompletionUtils {
  private CMakeCompletionUtils() {
  }

  /**
   * The icon of a user-defined routine: a function's or a macro's.
   */
  public static @NotNull Icon getRoutineIcon(boolean isFunction) {
    return isFunction ? CMakeIcons.CMake_Function : CMakeIcons.CMake_Macro;
  }

  /**
   * The command name in the case the file writes its commands in: upper case when most of its
   * command calls are written in upper case, else lower case.
   */
  public static @NotNull String convertCommandToProperCase(@Nullable PsiFile file, @Nullable String commandName) {
    final String name = StringUtil.notNullize(commandName);
    int upper = 0;
    int lower = 0;
    for (CMakeCommand command : PsiTreeUtil.collectElementsOfType(file, CMakeCommand.class)) {
      final String calledName = CMakePsiUtils.findCommandName(command);
      if (calledName == null || calledName.equals(StringUtil.toLowerCase(calledName))) {
        lower++;
      }
      else if (calledName.equals(calledName.toUpperCase(Locale.ROOT))) {
        upper++;
      }
    }
    return upper > lower ? name.toUpperCase(Locale.ROOT) : name.toLowerCase(Locale.ROOT);
  }

  /**
   * A completion item for a user-defined function or macro: its parameters as the tail text, its
   * location as the type text, and, when asked, an insert handler adding the call's parentheses.
   */
  public static @NotNull LookupElement createCommandItem(@NotNull String commandName,
                                                        @Nullable String location,
                                                        @NotNull List<? extends CMakeArgument> parameters,
                                                        boolean isFunction,
                                                        boolean addParentheses,
                                                        @NotNull CommonCodeStyleSettings settings) {
    final String tail = parameters.stream().map(PsiElement::getText).collect(Collectors.joining(" ", "(", ")"));
    LookupElementBuilder item = LookupElementBuilder.create(commandName)
      .withIcon(getRoutineIcon(isFunction))
      .withTypeText(location)
      .withTailText(tail, true);
    if (addParentheses) {
      final String parentheses = settings.SPACE_BEFORE_METHOD_CALL_PARENTHESES ? " ()" : "()";
      item = item.withInsertHandler((context, element) -> {
        final int offset = context.getTailOffset();
        context.getDocument().insertString(offset, parentheses);
        context.getEditor().getCaretModel().moveToOffset(offset + parentheses.length() - 1);
      });
    }
    return item;
  }

  /**
   * The nearest enclosing element (the element itself included) of one of the given classes.
   */
  public static @Nullable PsiElement getNearestParentOfType(@Nullable PsiElement element,
                                                           @NotNull List<? extends Class<? extends PsiElement>> classes) {
    for (PsiElement current = element; current != null; current = current.getParent()) {
      for (Class<? extends PsiElement> aClass : classes) {
        if (aClass.isInstance(current)) {
          return current;
        }
      }
    }
    return null;
  }

  /**
   * A completion item for a keyword argument.
   */
  public static @NotNull LookupElement createArgumentItem(@NotNull String keyword) {
    return LookupElementBuilder.create(keyword);
  }
}
