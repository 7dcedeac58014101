/*
 * Turns file references in console output into links. applyFilter scans one line for a path
 * followed by a line and an optional column, and findFile resolves each path through the tool
 * environment and the base directory. A match whose file is missing or is a directory gets no
 * link.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fast console filter: links each "path:line" or "path:line:column" of a line whose file exists,
 * relative paths taken from the base directory.
 */
public class CidrPathWithOffsetConsoleFilter implements Filter, DimmableFilter {
  /**
   * Group 1 is the path: an optional drive letter, then characters other than whitespace, colons,
   * quotes and parentheses. Group 2 is up to 7 digits and group 3 up to 5, so parseInt never
   * overflows. For example, "src/a.cpp:12:5" gives src/a.cpp, 12 and 5.
   */
  private static final Pattern PATH_WITH_OFFSET =
    Pattern.compile("((?:[A-Za-z]:)?[^\\s:\"'()]+):(\\d{1,7})(?::(\\d{1,5}))?");

  private final @NotNull Project myProject;
  private final @Nullable CidrToolEnvironment myEnvironment;
  private final @Nullable Path myBaseDir;
  private boolean myDimHighlighting;

  public CidrPathWithOffsetConsoleFilter(@NotNull Project project, @Nullable CidrToolEnvironment environment, @Nullable Path baseDir) {
    myProject = project;
    myEnvironment = environment;
    myBaseDir = baseDir;
  }

  @Override
  public void dimHighlighting() {
    myDimHighlighting = true;
  }

  @Override
  public @Nullable Result applyFilter(@NotNull String line, int entireLength) {
    // The line ends at entireLength in the whole output, so its start there is entireLength minus
    // its length, and link offsets are given in whole-output terms.
    int lineStart = entireLength - line.length();
    List<ResultItem> items = new ArrayList<>();
    Matcher matcher = PATH_WITH_OFFSET.matcher(line);
    while (matcher.find()) {
      VirtualFile file = findFile(matcher.group(1));
      if (file == null || file.isDirectory()) continue;
      // Printed numbers count from 1 and the editor counts from 0, so "12:5" opens at 11, 4, and a
      // printed 0 is clamped to 0.
      int lineNumber = Integer.parseInt(matcher.group(2)) - 1;
      int column = matcher.group(3) == null ? 0 : Math.max(Integer.parseInt(matcher.group(3)) - 1, 0);
      items.add(new ResultItem(lineStart + matcher.start(), lineStart + matcher.end(),
                               new OpenFileHyperlinkInfo(myProject, file, Math.max(lineNumber, 0), column)));
    }
    return items.isEmpty() ? null : new Result(items);
  }

  private @Nullable VirtualFile findFile(@NotNull String printedPath) {
    // The environment gets the chance to map the printed path to a local one, with the base
    // directory as the directory it is relative to.
    String localPath = myEnvironment == null
                       ? printedPath
                       : myEnvironment.toLocalPath(myBaseDir == null ? null : myBaseDir.toFile(), printedPath);
    try {
      Path path = Path.of(localPath);
      if (!path.isAbsolute()) {
        // A relative path without a base directory cannot be placed, so it gets no link.
        if (myBaseDir == null) return null;
        path = myBaseDir.resolve(path);
      }
      return LocalFileSystem.getInstance().findFileByNioFile(path);
    }
    catch (InvalidPathException e) {
      // Text that is not a valid path on this platform gets no link and does not stop the other
      // matches.
      return null;
    }
  }
}
