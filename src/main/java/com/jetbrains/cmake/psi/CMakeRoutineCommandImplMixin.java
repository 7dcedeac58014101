/*
 * Shared behaviour for routine definition commands, where the first argument of the command stands
 * for the routine's name. The first-argument lookup finds the nested arguments list and takes its
 * head, and the name, icon and presentation are all derived from that argument. A command with no
 * arguments therefore has no name and no icon. Renaming goes through a rename helper applied to
 * the command's first child node.
 */
package com.jetbrains.cmake.psi;

import com.intellij.lang.ASTNode;
import com.intellij.navigation.ItemPresentation;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cmake.completion.CMakeCompletionUtils;
import com.jetbrains.cmake.psi.util.CMakeFileLocationUtil;
import com.jetbrains.cmake.refactoring.CMakeRenameUtils;

import java.util.List;
import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CMakeRoutineCommandImplMixin extends CMakeElementBase
  implements CMakeRoutineCommandMixin{
  public CMakeRoutineCommandImplMixin(@NotNull ASTNode node) {
    super(node);
  }

  @Override
  public PsiElement setName(@NonNls @NotNull String name) throws IncorrectOperationException {
    // The rename helper edits the first child's node rather than the name argument, and this same
    // element is returned as the renamed result.
    CMakeRenameUtils.renameCommandCall(getProject(), name, this.getFirstChild().getNode());
    return this;
  }

  @Override
  public String getName() {
    final CMakeArgument argument = getFirstArgument();
    if (argument != null) {
      return argument.getText();
    }
    return null;
  }

  @Override
  @Nullable
  public Icon getIcon(int flags) {
    final CMakeArgument argument = getFirstArgument();
    if (argument != null) {
      // The icon variant is chosen by whether the first argument is a function name at the start
      // or the end of the routine; every other argument passes false.
      return CMakeCompletionUtils.getRoutineIcon(argument.isFunctionName() || argument.isEndFunctionName());
    }
    return null;
  }

  @Nullable
  @Override
  public CMakeArgument getFirstArgument() {
    // The search covers all descendants, not only direct children; a missing arguments node and an
    // empty argument list both end as null.
    final CMakeCommandArguments args = PsiTreeUtil.findChildOfType(this, CMakeCommandArguments.class);
    final List<CMakeArgument> arguments = args == null ? null : args.getCMakeArgumentList();
    return ContainerUtil.getFirstItem(arguments);
  }


  @NotNull
  @Override
  public CMakeArgument getFirstArgumentNotNull() {
    // Throws a NullPointerException when the command has no arguments, so call it only where an
    // argument is known to exist.
    return Objects.requireNonNull(getFirstArgument());
  }

  @Override
  public ItemPresentation getPresentation() {
    return new ItemPresentation() {
      @Nullable
      @Override
      public String getPresentableText() {
        CMakeArgument cMakeArgument = getFirstArgument();
        // Only the mixin argument type supplies a presentation; any other type, or no argument at
        // all, falls back to the whole command's text.
        if (cMakeArgument instanceof CMakeArgumentImplMixin) {
          return ((CMakeArgumentImplMixin)cMakeArgument).getPresentation().getPresentableText();
        }
        return getText();
      }

      @Nullable
      @Override
      public String getLocationString() {
        return CMakeFileLocationUtil.getLocationInFile(CMakeRoutineCommandImplMixin.this, false);
      }

      @Nullable
      @Override
      public Icon getIcon(boolean b) {
        // getIcon above ignores its flags, so passing 0 yields the same icon the element reports
        // elsewhere.
        return CMakeRoutineCommandImplMixin.this.getIcon(0);
      }
    };
  }

}
