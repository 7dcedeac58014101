/*
 * Reads xcconfig-style build-setting text into a Dictionary. Each line is stripped of its //
 * comment, trimmed and loses a trailing semicolon. #include lines are looked up next to the
 * including file, then under the base directory, and parsed recursively. The results are merged in
 * line order. Other lines split into key and value at the first = that is outside quotes and
 * brackets. A recursion guard shared across one top-level call stops include cycles.
 */
package com.jetbrains.cidr.xcode;

import com.intellij.openapi.fileEditor.impl.LoadTextUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.cidr.xcode.model.PBXProjectFile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class XCConfigParser {
  public static @NotNull Dictionary parseFile(@NotNull PBXProjectFile file, @Nullable VirtualFile xconfigFile) {
    return parseFile(file.getBaseDir(), xconfigFile);
  }

  public static @NotNull Dictionary parseFile(@NotNull VirtualFile baseDir, @Nullable VirtualFile xconfigFile) {
    return doParseFile(baseDir, xconfigFile, new HashSet<>());
  }

  private static @NotNull Dictionary doParseFile(@NotNull VirtualFile baseDir, @Nullable VirtualFile xconfigFile,
                                                 @NotNull Set<VirtualFile> recursionGuard) {
    // Null input, folders and files of a binary type all give the empty dictionary.
    if (xconfigFile == null || xconfigFile.isDirectory() || xconfigFile.getFileType().isBinary()) {
      return Dictionary.EMPTY_DICTIONARY;
    }

    // A file already visited during this parse gives the empty dictionary. This stops cycles such
    // as A including B including A, and a second include of the same file adds nothing.
    if (!recursionGuard.add(xconfigFile)) {
      return Dictionary.EMPTY_DICTIONARY;
    }

    final Dictionary answer = new Dictionary();
    final String text = loadText(xconfigFile);
    for (String line : StringUtil.split(text, "\n")) {
      final int commentPos = line.indexOf("//");
      if (commentPos != -1) {
        line = line.substring(0, commentPos);
      }
      line = line.trim();
      line = StringUtil.trimEnd(line, ";");
      if (line.startsWith("#include")) {
        String includedPath = line;
        includedPath = StringUtil.trimStart(includedPath, "#include");
        // Handles the #include? form the same way. An include whose file isn't found parses null
        // and adds nothing.
        includedPath = StringUtil.trimStart(includedPath, "?");
        includedPath = includedPath.trim();
        if (includedPath.startsWith("\"") || includedPath.startsWith("<")) includedPath = includedPath.substring(1);
        if (includedPath.endsWith("\"") || includedPath.endsWith(">")) includedPath = includedPath.substring(0, includedPath.length() - 1);
        VirtualFile includee = xconfigFile.getParent().findFileByRelativePath(includedPath);
        if (includee == null) {
          includee = baseDir.findFileByRelativePath(includedPath);
        }
        answer.putAll(doParseFile(baseDir, includee, recursionGuard));
      }
      else {
        int eqidx = -1;
        int insideBrackets = 0;
        boolean insideQuotes = false;
        for (int i = 0; i < line.length(); ++i) {
          char ch = line.charAt(i);
          // A quote preceded by a backslash doesn't toggle the quoted state.
          if (ch == '"' && (i == 0 || line.charAt(i - 1) != '\\')) {
            insideQuotes = !insideQuotes;
            continue;
          }
          if (insideQuotes) continue;
          if (insideBrackets == 0 && ch == '=') {
            eqidx = i;
            break;
          }
          else if (ch == '[' || ch == '(' || ch == '{' || ch == '<') {
            ++insideBrackets;
          }
          else if (ch == ']' || ch == ')' || ch == '}' || ch == '>') {
            --insideBrackets;
          }
        }
        // Skips lines with no = and lines that start with =, so an empty key is never stored.
        // Example: OTHER_FLAGS[sdk=iphoneos*] = -g splits at the second =, giving the key
        // OTHER_FLAGS[sdk=iphoneos*] and the value -g.
        if (eqidx > 0) {
          final String key = line.substring(0, eqidx).trim();
          final String value = line.substring(eqidx + 1).trim();
          answer.put(key, value);
        }
      }
    }
    return answer;
  }

  private static @NotNull String loadText(@NotNull VirtualFile xconfigFile) {
    try {
      // Decodes as UTF-8. A read failure returns empty text, so the file adds no entries.
      xconfigFile.setCharset(StandardCharsets.UTF_8);
      return LoadTextUtil.getTextByBinaryPresentation(xconfigFile.contentsToByteArray(), StandardCharsets.UTF_8).toString();
    }
    catch (IOException ignored) {
    }
    return "";
  }
}
