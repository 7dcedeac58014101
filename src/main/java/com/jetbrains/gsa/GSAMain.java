/*
 * Command-line driver: processParams fills the static settings, and it must run before
 * searchClasses reads curDir and importDir. searchClasses walks the directory tree and wraps every
 * .java file in a NontermFile. main then appends the generated parser, lexer constants and
 * optional echo file, and for each file in list order calls collect, then writeToDisk. A failing
 * file is counted as an error and the loop goes on to the next one.
 */
package com.jetbrains.gsa;

import com.jetbrains.gsa.data.List;
import com.jetbrains.gsa.data.ListItr;
import com.jetbrains.gsa.files.EchoFile;
import com.jetbrains.gsa.files.ErrorsFile;
import com.jetbrains.gsa.files.File;
import com.jetbrains.gsa.files.LexAnFile;
import com.jetbrains.gsa.files.NontermFile;
import com.jetbrains.gsa.files.ParserFile;
import com.jetbrains.gsa.others.GSAException;

import java.util.Arrays;

/**
 * Entry point for running from command line.
 */

public class GSAMain {
  /**
   * Counts NontermFiles written because isNonterm was set; the summary line prints it.
   */
  public static int classes = 0;
  /**
   * After processParams, curDir ends with a separator and genFilesDir defaults to it.
   */
  private static String curDir,
          parserDir = "parser",
          importDir = "",
          genFilesDir;
  private static String echoFileName = "";
  private static boolean generateLexAn = true;


  /**
   * Command line:
   * java -jar GSA.jar [ -package <Package Name> ] [ -echo <Filename> ] [ -import <package> ] [ -parserDir <name of subdirectory> ] [ -genDir <path to directory> ] <Directory Path>
   */
  public static void main(String[] args) {

    processParams(args);
    List files = null;
    try {
      if (File.packageName == null)
        files = searchClasses(curDir, "");
      else
        files = searchClasses(curDir, File.packageName + ".");
    } catch (GSAException e) {
      // Exits with status 1 here, so the null list is never used below.
      e.printStackTrace();
      System.exit(1);        //Working directory is incorrect
    }

    int errors = 0;
    // With no source files, nothing is generated and the summary reports zero classes.
    if (!files.isEmpty()) {
      // Generated files go after all sources, so each of them is collected after every source
      // file.
      files.add(new ParserFile(genFilesDir + "Parser.java"));
      files.add(new LexAnFile(genFilesDir + "LexerConsts.java"));
      if (!echoFileName.equals(""))
        files.add(new EchoFile(curDir + echoFileName));

      ListItr itr = new ListItr(files);
      while (!itr.isDone()) {
        File file = (File) itr.get();
        try {
          file.collect();
          if (file instanceof NontermFile) {
            if (((NontermFile) file).isNonterm) {
              // A NontermFile is written only when it is a nonterminal; other files are written
              // with the flag false only for ErrorsFile.
              file.writeToDisk(true);
              classes++;
            }
          } else
            file.writeToDisk(!(file instanceof ErrorsFile));

        } catch (GSAException e) {
          e.printStackTrace();
          // The error is printed and counted, and processing continues with the next file.
          errors++;
        }
        itr.next();
      }
    }
    System.out.println("GSA: " +
            (classes) + " class(es) processed; " +
            (errors) + " errors found");
  }

  /**
   * Finds and returns all Java files in the directory and its subdirectories.
   *
   * @param curDir     current directory
   * @param packageDir corresponding package directory
   */
  static List searchClasses(String curDir, String packageDir)
          throws GSAException {
    java.io.File dir = new java.io.File(curDir);
    // list returns null when the path is not a readable directory, which becomes the exception
    // below.
    String[] arr = dir.list();
    List ans = new List();
    if (arr != null) {
      for (String anArr : arr) {
        // Names are appended directly to curDir, so it must end with a separator; the recursive
        // call adds one.
        if (new java.io.File(curDir + anArr).isDirectory()) {
          ans.cat(searchClasses(curDir + anArr + java.io.File.separator, packageDir + anArr + "."));
        } else {
          // Names shorter than ".java" are skipped, which also keeps the substring index from
          // going negative.
          if (anArr.length() < 5) continue;
          if (anArr.substring(anArr.length() - 5).equals(".java"))
            ans.add(new NontermFile(curDir + anArr, importDir));
        }
      }
    } else
      throw new GSAException("Working directory is incorrect");
    return ans;
  }

  /**
   * Process parameters of command line.
   */
  static void processParams(String[] args) {
    // No arguments, "?" or "-?" print usage and exit with status 0.
    if (args.length == 0 || (args[0].equals("?") || args[0].equals("-?"))) {
      help();
      System.exit(0);
    }
    int curArg = 0;
    boolean wasOption = true;
    // Options may come in any order, but only before the directory; each pass runs until no option
    // matches. An option given as the last argument, with no value, prints usage and exits.
    while (wasOption) {
      wasOption = false;
      if (curArg == args.length - 1
              && Arrays.asList("-echo", "-package", "-parserDir", "-genDir", "-import").contains(args[curArg])) {
        help();
        System.exit(1);
      }
      // Each option takes its value from the next argument and moves two places. The checks run in
      // sequence, so several options may be consumed in one pass.
      if (curArg < args.length && args[curArg].equals("-echo")) {
        echoFileName = args[curArg + 1];
        curArg += 2;
        wasOption = true;
      }
      if (curArg < args.length && args[curArg].equals("-package")) {
        File.packageName = args[curArg + 1];
        curArg += 2;
        wasOption = true;
      }
      if (curArg < args.length && args[curArg].equals("-parserDir")) {
        parserDir = args[curArg + 1];
        curArg += 2;
        wasOption = true;
      }
      if (curArg < args.length && args[curArg].equals("-genDir")) {
        // A separator is always appended, so the given path needs no trailing one.
        genFilesDir = args[curArg + 1] + java.io.File.separator;
        curArg += 2;
        wasOption = true;
      }
      if (curArg < args.length && args[curArg].equals("-import")) {
        importDir = args[curArg + 1];
        curArg += 2;
        wasOption = true;
      }
    }
    // Remaining arguments are joined with spaces so an unquoted path with spaces still works; args
    // "my" "dir" give "my dir" plus a separator. If options used every argument, curDir is just
    // the separator.
    curDir = String.join(" ", Arrays.asList(args).subList(curArg, args.length));
    curDir = curDir + java.io.File.separator;
    if (genFilesDir == null)
      genFilesDir = curDir;
  }

  /**
   * Prints usage information.
   */
  static void help() {
    System.out.println("Usage: java -jar GSA.jar [ -package <Package Name> ] [ -echo <Filename> ] [ -import <package> ] [ -parserDir <name of subdirectory> ] [ -genDir <path to directory> ] <Directory Path>" +
            "\nFor more help see tutoral.htm\n");
  }

}
