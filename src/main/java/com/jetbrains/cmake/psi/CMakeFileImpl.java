/*
 * Root PSI element of a CMake file, tied to the CMake language and file type, which can read the
 * values of a variable's first set() among the top-level commands.
 */
package com.jetbrains.cmake.psi;

import com.intellij.extapi.psi.PsiFileBase;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.FileViewProvider;
import com.jetbrains.cmake.CMakeLanguage;
import com.jetbrains.cmake.CMakeListsFileType;
import com.jetbrains.cmake.psi.util.CMakePsiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeFileImpl extends PsiFileBase implements CMakeFile {
  public CMakeFileImpl(@NotNull FileViewProvider viewProvider) {
    super(viewProvider, CMakeLanguage.INSTANCE);
  }

  @Override
  public @NotNull FileType getFileType() {
    return CMakeListsFileType.INSTANCE;
  }

  /**
   * The values after the variable's name in the first set() of it, as written: a quoted value without its quotes and
   * escapes, the others as they stand.
   */
  @Override
  public @NotNull List<String> findFirstVariableValues(@Nullable String name) {
    // Only top-level commands are searched, and the first matching set() wins.
    for (CMakeCommand command : getTopLevelCommands()) {
      List<CMakeArgument> arguments = command.getCMakeArgumentList();
      // A set() without arguments, or whose first argument's text differs from name, is skipped; a
      // null name never matches, since equals(null) is false.
      if (!CMakePsiUtils.isSetCommand(command) || arguments == null || arguments.isEmpty() || !arguments.get(0).getText().equals(name)) {
        continue;
      }
      List<String> values = new ArrayList<>();
      for (CMakeArgument argument : arguments.subList(1, arguments.size())) {
        // For set(V "a\"b" c) the result is [a"b, c]: the regex drops each backslash and keeps the
        // character after it.
        values.add(argument.isQuotedArgument() ? argument.getValue().replaceAll("\\\\(.)", "$1") : argument.getText());
      }
      return values;
    }
    // With no matching set() the result is an empty, immutable list.
    return Collections.emptyList();
  }
}
