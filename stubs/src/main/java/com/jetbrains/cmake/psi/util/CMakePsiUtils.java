// Stand-in for the CMake language engine's CMakePsiUtils: small look-ups over the CMake syntax tree.
package com.jetbrains.cmake.psi.util;

import com.intellij.psi.PsiElement;
import com.jetbrains.cmake.psi.CMakeArgument;
import com.jetbrains.cmake.psi.CMakeCommand;
import com.jetbrains.cmake.psi.CMakeElement;
import com.jetbrains.cmake.psi.CMakeLiteral;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CMakePsiUtils {
  private CMakePsiUtils() {
  }

  /** The name a command or routine is called by: the text of its first child, the name token. */
  public static @Nullable String findCommandName(@NotNull CMakeElement element) {
    PsiElement first = element.getFirstChild();
    return first == null ? null : first.getText();
  }

  public static boolean isListCommand(@NotNull CMakeCommand command) {
    return "list".equalsIgnoreCase(findCommandName(command));
  }

  public static boolean isSetCommand(@NotNull CMakeCommand command) {
    return "set".equalsIgnoreCase(findCommandName(command));
  }

  /** Whether the command is a call of the named one (command names ignore case). */
  public static boolean isCommand(@NotNull CMakeCommand command, @NotNull String commandName) {
    return commandName.equalsIgnoreCase(findCommandName(command));
  }

  public static @Nullable String getLiteralText(@NotNull CMakeArgument argument) {
    CMakeLiteral literal = argument.getCMakeLiteral();
    return literal == null ? null : literal.getText();
  }

  /** The command call the argument stands in. */
  public static @Nullable CMakeCommand getCommand(@NotNull CMakeArgument argument) {
    return com.intellij.psi.util.PsiTreeUtil.getParentOfType(argument, CMakeCommand.class, true);
  }

  public static @Nullable CMakeArgument secondArgument(@NotNull CMakeCommand command) {
    java.util.List<CMakeArgument> arguments = command.getCMakeArgumentList();
    return arguments == null || arguments.size() < 2 ? null : arguments.get(1);
  }

  public static boolean isNotLastArgument(@NotNull CMakeArgument argument) {
    return argument.getNextArgument() != null;
  }

  public static boolean isSecondArgument(@NotNull CMakeArgument argument) {
    CMakeArgument previous = argument.getPreviousArgument();
    return previous != null && previous.getPreviousArgument() == null;
  }

  /** Whether the text is a variable reference such as ${NAME}. */
  public static boolean isVariableRef(@NotNull String text) {
    return text.startsWith("${") && text.endsWith("}") && text.length() > 3;
  }

  /** The variable name of a reference: ${NAME} gives NAME. */
  public static @NotNull String stripVariableRef(@NotNull String text) {
    return isVariableRef(text) ? text.substring(2, text.length() - 1) : text;
  }
}
