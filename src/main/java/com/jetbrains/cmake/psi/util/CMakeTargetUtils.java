/*
 * Decides which CMake command arguments define build targets and which refer to them. Two static
 * maps, filled by the static block when the class loads and keyed by lowercased command name, hold
 * arrays of ITargetArgumentPattern. Each pattern judges one argument by walking back through its
 * previous siblings: positional patterns count them, prefix patterns look for a keyword, and
 * custom patterns apply one command's own rule. The helper methods read the command name from a
 * command or argument and use it to pick icons, pull out target names and list the arguments that
 * define targets.
 */
package com.jetbrains.cmake.psi.util;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cmake.completion.contributors.providers.CMakeStandardCommands;
import com.jetbrains.cmake.docsInfo.CMakeDocsInfoProvider;
import com.jetbrains.cmake.psi.CMakeArgument;
import com.jetbrains.cmake.psi.CMakeArgumentImplMixin;
import com.jetbrains.cmake.psi.CMakeCommand;
import com.jetbrains.cmake.psi.CMakeCommandArguments;
import com.jetbrains.cmake.psi.CMakeLiteral;

import icons.CMakeIcons;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CMakeTargetUtils {

  @Nullable
  public static Icon getTargetDefinitionIcon(@NotNull CMakeArgument argument) {
    return (getTargetDefinitionIcon(argument.getParentCommandArguments().getCommand()));
  }

  @Nullable
  public static Icon getTargetDefinitionIcon(@NotNull CMakeCommand cmd) {
    // Only commands found in TargetDefinitionCommandPatterns get an icon, and the kind comes from
    // a substring of the lowercased name: "cuda_add_library" gives AddLibrary, while
    // add_custom_target and externalproject_add_steptargets match neither substring and fall
    // through to null.
    if (CMakeTargetUtils.isTargetDefinitionCommand(cmd)) {
      String cmdName = StringUtil.notNullize(StringUtil.toLowerCase(CMakePsiUtils.findCommandName(cmd)));
      if (cmdName.contains("library")) {
        return CMakeIcons.AddLibrary;
      }
      if (cmdName.contains("executable")) {
        return CMakeIcons.AddExecutable;
      }
    }
    return null;
  }

  /**
   * Elements, that define target
   */
  public static final Map<String, ITargetArgumentPattern[]> TargetDefinitionCommandPatterns = new HashMap<>();

  public static boolean isTargetDefinitionCommand(@NotNull CMakeCommand cmd) {
    // A missing name becomes "", which is never a key, so the result is false; lowercasing first
    // matters because every key in the map is lowercase.
    String cmdName = StringUtil.notNullize(CMakePsiUtils.findCommandName(cmd));
    return TargetDefinitionCommandPatterns.containsKey(StringUtil.toLowerCase(cmdName));
  }

  public static boolean isTargetAlias(@NotNull CMakeCommand cmd) {
    // True only for add_executable or add_library whose second argument is exactly "ALIAS" (a
    // case-sensitive match), as in add_library(foo ALIAS bar).
    if (CMakeStandardCommands.isCommand(CMakeStandardCommands.ADD_EXECUTABLE_COMMAND_NAME, CMakePsiUtils.findCommandName(cmd)) ||
        CMakeStandardCommands.isCommand(CMakeStandardCommands.ADD_LIBRARY_COMMAND_NAME, CMakePsiUtils.findCommandName(cmd))) {
      // The size check comes before get(1) so a call with only one argument returns false instead
      // of failing on the index.
      return cmd.getCMakeArgumentList() != null && cmd.getCMakeArgumentList().size() >= 2 &&
             Objects.equals(cmd.getCMakeArgumentList().get(1).getText(), "ALIAS");
    } else {
      return false;
    }
  }

  /**
   * Elements, that reference targets
   */
  public static final Map<String, ITargetArgumentPattern[]> TargetReferenceCommandPatterns = new HashMap<>();


  /**
   * Yields the literal text of an argument that defines or references a target, and null for any
   * other argument. For ExternalProject_Add_StepTargets the step name is prefixed with the
   * project: on "build" in ExternalProject_Add_StepTargets(proj build) the result is "proj-build".
   */
  @Nullable
  public static String getCMakeTargetName(@Nullable CMakeArgument argument) {
    if (argument == null) {
      return null;
    }

    if (argument.isCMakeTargetDefinitionName()) {
      CMakeCommand cmd = argument.getParentCommandArguments().getCommand();
      String cmdName = StringUtil.notNullize(CMakePsiUtils.findCommandName(cmd));
      // The match ignores case here, so the mixed-case spelling of the command is matched as well.
      if (cmdName.equalsIgnoreCase("externalproject_add_steptargets")) {
        CMakeCommandArguments args = cmd.getCMakeCommandArguments();
        if (args == null) {
          return null;
        }
        return getName(cmd.getCMakeCommandArguments().getFirstArgument()) + "-" + getName(argument);
      } else {
        return getName(argument);
      }
    } else if (argument.isCMakeTargetReferenceName()) {
      return getName(argument);
    }
    return null;
  }


  /**
   * Only the argument's CMakeLiteral counts; an argument without one yields null instead of its
   * full text.
   */
  @Nullable
  private static String getName(@Nullable CMakeArgument argument) {
    if (argument == null) {
      return null;
    }
    final CMakeLiteral literal = argument.getCMakeLiteral();
    return literal != null ? literal.getText() : null;
  }

  /**
   * Lists the arguments that name new targets: the first argument for most definition commands,
   * and for externalproject_add_steptargets every argument after the project name, so (proj build
   * install) gives [build, install]. Any other command gives an empty list.
   */
  @NotNull
  public static List<@NotNull CMakeArgument> getTargetDefinitionArguments(@NotNull CMakeCommand command) {
    // If the command name is null, the lowercase name is null too; the HashMap then has no such
    // key, so the method falls through to the empty list.
    final String cmdName = StringUtil.toLowerCase(CMakePsiUtils.findCommandName(command));
    if (TargetDefinitionCommandPatterns.containsKey(cmdName)) {
      if (StringUtil.equals(cmdName, "externalproject_add_steptargets")) {
        final CMakeCommandArguments cmdArgs = command.getCMakeCommandArguments();
        if (cmdArgs == null) {
          return Collections.emptyList();
        }
        final List<CMakeArgument> argumentList = command.getCMakeCommandArguments().getCMakeArgumentList();
        // With only the project name present, size is 1 and the result is empty rather than a
        // sublist starting past the end.
        return argumentList.size() > 1 ? ContainerUtil.subList(argumentList, 1) : Collections.emptyList();
      } else
        return command.getFirstArgument() == null ? Collections.emptyList() : List.of(command.getFirstArgument());
    }
    return Collections.emptyList();
  }

  /**
   * One rule, checked against a single argument, for whether that argument names a target; the
   * maps pair each command with an array of these rules.
   */
  public interface ITargetArgumentPattern {

    boolean isTargetReference(@NotNull CMakeArgumentImplMixin argument);
  }

  /**
   * Matches by zero-based argument index: a single pattern matches exactly that index, and a multi
   * pattern matches that index and every one after it.
   */
  enum PositionalPattern implements ITargetArgumentPattern {

    SINGLE_FIRST(0, false),
    SINGLE_SECOND(1, false),
    SINGLE_FIFTH(4, false),
    MULTI_FIRST(0, true),
    MULTI_THIRD(2, true),
    ;

    public final int position;
    public final boolean isMulti;

    PositionalPattern(int position, boolean isMulti) {
      this.position = position;
      this.isMulti = isMulti;
    }

    @Override
    public boolean isTargetReference(@NotNull CMakeArgumentImplMixin argument) {
      // Counts previous siblings and stops as soon as the count passes position. For MULTI_THIRD
      // (position 2), an argument at index 4 reaches a count of 3 after three steps and returns
      // true. For SINGLE_SECOND, an argument at index 3 reaches a count of 2 and returns false.
      CMakeArgument prevArg = argument.getPreviousArgument();
      int argIndex = 0;
      while (prevArg != null) {
        ++argIndex;
        if (argIndex > position) {
          return isMulti;
        }
        prevArg = prevArg.getPreviousArgument();
      }
      // This line is reached only when the argument has at most position previous siblings, so an
      // index below position fails for multi patterns too.
      return (argIndex == position);
    }
  }

  /**
   * Matches by keyword. A single pattern matches only the argument right after the prefix. A multi
   * pattern matches every later argument until another keyword of the same command appears.
   */
  enum PrefixPattern implements ITargetArgumentPattern {

    SINGLE_TARGET("TARGET", false),
    SINGLE_ALIAS("ALIAS", false),
    SINGLE_TARGET_DIRECTORY("TARGET_DIRECTORY", false),
    SINGLE_REUSE_FROM("REUSE_FROM", false),
    SINGLE_GENERATE_NATIVE_HEADERS("GENERATE_NATIVE_HEADERS", false),
    SINGLE_AUT("AUT", false),
    SINGLE_COMMAND("COMMAND", false),

    MULTI_TARGETS("TARGETS", true),
    MULTI_IMPORTED_RUNTIME_ARTIFACTS("IMPORTED_RUNTIME_ARTIFACTS", true),
    MULTI_TARGET("TARGET", true),
    MULTI_TARGET_DIRECTORY("TARGET_DIRECTORY", true),
    MULTI_DEPENDS("DEPENDS", true),
    MULTI_STEP_TARGETS("STEP_TARGETS", true),
    MULTI_INDEPENDENT_STEP_TARGETS("INDEPENDENT_STEP_TARGETS", true),
    LINK_TO("LINK_TO", true),
    MULTI_NOTHING("", true);

    @NotNull
    public final String prefix;
    public final Boolean isMulti;

    PrefixPattern(@NotNull String prefix, Boolean isMulti) {
      this.prefix = prefix;
      this.isMulti = isMulti;
    }

    @Override
    public boolean isTargetReference(@NotNull CMakeArgumentImplMixin argument) {
      if (isMulti) {
        // The walk starts at the argument itself and not at its predecessor, so the argument's own
        // text is tested against the prefix and against the keywords too.
        CMakeArgument prevArg = argument;
        final CMakeCommand cmd = argument.getParentCommandArguments().getCommand();
        if (cmd == null) {
          return false;
        }
        final String cmdName = StringUtil.toLowerCase(CMakePsiUtils.findCommandName(cmd));
        if (cmdName == null) {
          return false;
        }
        // Commands missing from the documentation keyword map get an empty set, so no keyword ever
        // stops the walk and only the prefix or the start of the list ends it.
        final Set<String> commandKeywords = getCommandKeywords(cmdName);
        if (prefix.isEmpty()) {
          // With the empty prefix (MULTI_NOTHING), every argument that is not one of the command's
          // keywords counts. In target_link_libraries(app PRIVATE lib), "app" and "lib" match, and
          // "PRIVATE" matches only if it is missing from the keyword set.
          return !isKeywordOtherThanPrefix(commandKeywords, argument);
        }
        while (prevArg != null) {
          // Example: install(TARGETS a b DESTINATION bin) with MULTI_TARGETS. For "b" the walk
          // visits b, a, TARGETS and returns true. For "bin" it hits DESTINATION first and returns
          // false, provided DESTINATION is in the keyword set.
          if (prevArg.textMatches(prefix)) {
            return true;
          }
          else if (isKeywordOtherThanPrefix(commandKeywords, prevArg)) {
            return false;
          }
          prevArg = prevArg.getPreviousArgument();
        }
        return false;
      }
      else {
        // Only the immediate predecessor is checked, so in add_library(foo ALIAS bar) "bar"
        // matches SINGLE_ALIAS but an argument two places after ALIAS does not.
        CMakeArgument prevArg = argument.getPreviousArgument();
        return prevArg != null && prevArg.textMatches(prefix);
      }
    }

    private boolean isKeywordOtherThanPrefix(@NotNull Set<String> keywords, @NotNull CMakeArgument argument) {
      // The pattern's own prefix is excluded so that it never ends the walk. Keyword membership
      // uses the exact text, which is case-sensitive, while the prefix uses textMatches.
      return !keywords.isEmpty() && !argument.textMatches(prefix) && keywords.contains(argument.getText());
    }

    /**
     * Callers must pass the name already lowercased, because that is how the lookup key is given
     * here.
     */
    @NotNull
    private static Set<String> getCommandKeywords(@NotNull String cmdName) {
      final Map<String, Set<String>> keywordsForCommands =
        CMakeDocsInfoProvider.Companion.getInstance().getKeywordsForBuiltInCommands();
      final Set<String> keywords = keywordsForCommands.get(cmdName);
      return keywords == null ? Collections.emptySet() : keywords;
    }
  }

  /**
   * Holds rules that apply to just one command each; the name field is not read by
   * isTargetReference, which instead branches on the constant itself.
   */
  enum CustomPattern implements ITargetArgumentPattern {

    INSTALL_TARGETS("install_targets"),
    EXTERNALPROJECT_ADD_STEPTARGETS("ExternalProject_Add_StepTargets"),
    SET_TARGET_PROPERTIES("set_target_properties");

    @NotNull
    public final String name;

    CustomPattern(@NotNull String name) {
      this.name = name;
    }

    @Override
    public boolean isTargetReference(@NotNull CMakeArgumentImplMixin argument) {
      // Every argument matches except the first (the destination) and the one that comes right
      // after RUNTIME_DIRECTORY. In install_targets(/lib RUNTIME_DIRECTORY /bin a b), "a" and "b"
      // match and "/bin" does not.
      if (equals(INSTALL_TARGETS)) {
        CMakeArgument prevArg = argument.getPreviousArgument();
        return (prevArg != null && !prevArg.textMatches("RUNTIME_DIRECTORY"));
      }
      else if (equals(EXTERNALPROJECT_ADD_STEPTARGETS)) {
        // Every argument after the project name matches, which fits getTargetDefinitionArguments
        // for the same command.
        return argument.getPreviousArgument() != null;
      }
      else if (equals(SET_TARGET_PROPERTIES)) {
        // The walk includes the argument itself, so in set_target_properties(a b PROPERTIES X Y)
        // only "a" and "b" match; "PROPERTIES" and everything after it do not.
        CMakeArgument prevArg = argument;
        while (prevArg != null) {
          if (prevArg.textMatches("PROPERTIES")) {
            return false;
          }
          prevArg = prevArg.getPreviousArgument();
        }
        return true;
      }
      // A constant added later without its own branch above would match no arguments.
      return false;
    }
  }

  static {
    // Keys are lowercase because every lookup lowercases the command name first; a key with
    // capital letters would never be found.
    TargetDefinitionCommandPatterns.put("add_executable", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetDefinitionCommandPatterns.put("add_library", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    // add_custom_target is also in the reference map, where its first argument defines the target
    // and the arguments after DEPENDS refer to other targets.
    TargetDefinitionCommandPatterns.put("add_custom_target", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});

    /* Variadic commands */
    TargetDefinitionCommandPatterns.put("cuda_add_executable", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });
    TargetDefinitionCommandPatterns.put("cuda_add_library", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* Custom commands */
    TargetDefinitionCommandPatterns.put("externalproject_add_steptargets", new ITargetArgumentPattern[]{CustomPattern.EXTERNALPROJECT_ADD_STEPTARGETS });

    TargetReferenceCommandPatterns.put("add_custom_command", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("add_custom_target", new ITargetArgumentPattern[]{PrefixPattern.MULTI_DEPENDS});
    TargetReferenceCommandPatterns.put("add_dependencies", new ITargetArgumentPattern[]{PositionalPattern.MULTI_FIRST});
    // add_executable and add_library sit in both maps: the first argument defines a target, and
    // the argument after ALIAS refers to an existing one.
    TargetReferenceCommandPatterns.put("add_executable", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_ALIAS});
    TargetReferenceCommandPatterns.put("add_library", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_ALIAS});
    TargetReferenceCommandPatterns.put("add_test", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_COMMAND});
    TargetReferenceCommandPatterns.put("build_command", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("ctest_build", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    // For conditional and loop commands, a target is named by the argument after TARGET, as in
    // if(TARGET foo).
    TargetReferenceCommandPatterns.put("else", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("elseif", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("endif", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("endwhile", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("export", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGETS});
    TargetReferenceCommandPatterns.put("file", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("get_property", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    TargetReferenceCommandPatterns.put("get_source_file_property", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET_DIRECTORY});
    // Index 1 is the target in get_target_property(VAR target prop), since the output variable
    // comes first.
    TargetReferenceCommandPatterns.put("get_target_property", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_SECOND});
    TargetReferenceCommandPatterns.put("if", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});
    // A command may list several patterns, such as the TARGETS list and the
    // IMPORTED_RUNTIME_ARTIFACTS list here.
    TargetReferenceCommandPatterns.put("install", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGETS, PrefixPattern.MULTI_IMPORTED_RUNTIME_ARTIFACTS});

    TargetReferenceCommandPatterns.put("install_targets", new ITargetArgumentPattern[]{CustomPattern.INSTALL_TARGETS});
    TargetReferenceCommandPatterns.put("set_property", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGET, PrefixPattern.MULTI_TARGET_DIRECTORY});
    TargetReferenceCommandPatterns.put("set_source_files_properties", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGET_DIRECTORY});

    TargetReferenceCommandPatterns.put("set_target_properties", new ITargetArgumentPattern[]{CustomPattern.SET_TARGET_PROPERTIES});

    TargetReferenceCommandPatterns.put("target_compile_definitions", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetReferenceCommandPatterns.put("target_compile_features", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetReferenceCommandPatterns.put("target_compile_options", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetReferenceCommandPatterns.put("target_include_directories", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetReferenceCommandPatterns.put("target_link_directories", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    // Uses the empty-prefix pattern, so any argument of target_link_libraries that is not a
    // keyword is taken as a target reference.
    TargetReferenceCommandPatterns.put("target_link_libraries", new ITargetArgumentPattern[]{PrefixPattern.MULTI_NOTHING});
    TargetReferenceCommandPatterns.put("target_link_options", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    TargetReferenceCommandPatterns.put("target_precompile_headers", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST, PrefixPattern.SINGLE_REUSE_FROM});
    TargetReferenceCommandPatterns.put("target_sources", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST});
    // Two patterns apply here: the argument after TARGET, or the argument at index 4.
    TargetReferenceCommandPatterns.put("try_compile", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET, PositionalPattern.SINGLE_FIFTH});
    TargetReferenceCommandPatterns.put("while", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET});

    TargetReferenceCommandPatterns.put("cmake_print_properties", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGETS});

    /* Variadic commands */
    TargetReferenceCommandPatterns.put("externaldata_add_target", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* Custom commands */
    TargetReferenceCommandPatterns.put("externalproject_add", new ITargetArgumentPattern[]{
      PrefixPattern.MULTI_DEPENDS,
      PrefixPattern.MULTI_STEP_TARGETS,
      PrefixPattern.MULTI_INDEPENDENT_STEP_TARGETS
    });
    // Every argument from index 2 onward is taken as a target reference.
    TargetReferenceCommandPatterns.put("externalproject_add_stepdependencies", new ITargetArgumentPattern[]{PositionalPattern.MULTI_THIRD});

    /* FindCUDA commands */
    TargetReferenceCommandPatterns.put("cuda_add_cufft_to_target", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });
    TargetReferenceCommandPatterns.put("cuda_add_cublas_to_target", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });
    // The second argument, at index 1, is taken as the target.
    TargetReferenceCommandPatterns.put("cuda_compute_separable_compilation_object_file_name", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_SECOND });
    TargetReferenceCommandPatterns.put("cuda_link_separable_compilation_objects", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_SECOND });
    TargetReferenceCommandPatterns.put("cuda_wrap_srcs", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* FindDoxygen commands*/
    TargetReferenceCommandPatterns.put("doxygen_add_docs", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* FindMatlab commands*/
    TargetReferenceCommandPatterns.put("matlab_add_mex", new ITargetArgumentPattern[]{PrefixPattern.LINK_TO });

    /* FindSquish commands**/
    TargetReferenceCommandPatterns.put("squish_add_test", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_AUT });

    /* FindXctest commands*/
    TargetReferenceCommandPatterns.put("xctest_add_bundle", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* GoogleTest module */
    TargetReferenceCommandPatterns.put("gtest_add_tests", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET });

    TargetReferenceCommandPatterns.put("qtest_discover_tests", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });

    /* UseJava module*/
    TargetReferenceCommandPatterns.put("add_jar", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST, PrefixPattern.SINGLE_GENERATE_NATIVE_HEADERS});
    TargetReferenceCommandPatterns.put("install_jar", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });
    TargetReferenceCommandPatterns.put("install_jni_symlink", new ITargetArgumentPattern[]{PositionalPattern.SINGLE_FIRST });
    TargetReferenceCommandPatterns.put("create_javah", new ITargetArgumentPattern[]{PrefixPattern.SINGLE_TARGET });
    TargetReferenceCommandPatterns.put("install_jar_exports", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGETS });
    TargetReferenceCommandPatterns.put("export_jars", new ITargetArgumentPattern[]{PrefixPattern.MULTI_TARGETS });
  }
}
