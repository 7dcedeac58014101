/*
 * Turns native stack-trace lines in console output into clickable source links. applyFilter
 * matches a frame such as "0x1f3a main + 52" and first asks the optional SymbolLookup to resolve
 * the name and offset on a pooled thread. Only when that yields nothing does it search the project
 * symbol cache by name. Objective-C frames such as "-[Foo bar:]" are matched by class and
 * selector, while other names are demangled and matched as functions. Each symbol found is turned
 * into a file, line and column through its PSI document.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.execution.filters.OpenFileHyperlinkInfo;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.util.CommonProcessors;
import com.intellij.util.WaitFor;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.cidr.lang.psi.OCFile;
import com.jetbrains.cidr.lang.symbols.OCQualifiedName;
import com.jetbrains.cidr.lang.symbols.OCResolveContext;
import com.jetbrains.cidr.lang.symbols.OCSymbol;
import com.jetbrains.cidr.lang.symbols.cpp.OCFunctionSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCClassSymbol;
import com.jetbrains.cidr.lang.symbols.objc.OCMemberSymbol;
import com.jetbrains.cidr.lang.symbols.symtable.OCGlobalProjectSymbolsCache;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OCStackTraceConsoleFilter implements Filter {

  /**
   * Group indices into myTracePattern: group 1 is the caller name, group 2 the decimal offset
   * after "+".
   */
  public static final int TRACE_CALLER_GROUP = 1;
  public static final int TRACE_OFFSET_GROUP = 2;

  private @NotNull final Pattern myTracePattern;
  private @NotNull final Pattern myMethodPattern;

  private @NotNull final Project myProject;
  private @NotNull final LookupLibDemangler myDemangler;
  private @Nullable final SymbolLookup myLookup;

  public OCStackTraceConsoleFilter(@NotNull Project project, @Nullable NativeLibLookup delegate) {
    // Needs whitespace, a hex address, whitespace, then a name with no "+" except an optional
    // leading one (so "+[Foo bar]" matches), then " + digits"; for "  0x1f3a -[Foo bar:] + 52" the
    // caller is "-[Foo bar:]" and the offset "52".
    myTracePattern = Pattern.compile("\\s+0[xX][0-9a-fA-F]+\\s+(\\+?[^\\+]+) \\+\\s*(\\d+)");
    // Splits an Objective-C name such as "-[Foo bar:baz:]" into the sign, class "Foo" and selector
    // "bar:baz:".
    myMethodPattern = Pattern.compile("\\s*([+-])\\[([^\\s]+)\\s+(.*)\\]\\s*");

    myProject = project;
    myLookup = delegate;
    myDemangler = new LookupLibDemangler();
  }

  @Override
  @Nullable
  public Result applyFilter(@NotNull String line, int entireLength) {
    Matcher m = myTracePattern.matcher(line);
    if (!m.find()) return null;

    // entireLength is the end offset of this line in the whole console text, so a 30-character
    // line with entireLength 100 starts at 70; every match position is shifted by this.
    int lineStart = entireLength - line.length();
    int highlightStart = lineStart + m.start(TRACE_CALLER_GROUP);
    String caller = m.group(TRACE_CALLER_GROUP);
    try {
      // A digit run too long for a long throws NumberFormatException, which skips the address
      // lookup and falls through to the name search.
      long offset = Long.valueOf(m.group(TRACE_OFFSET_GROUP));
      // The lookup gets one less than the printed offset, so 52 becomes 51; an offset of 0 is
      // passed unchanged.
      offset = offset > 0 ? offset - 1 : offset;
      HyperlinkInfo link = lookup(caller, offset);
      if(link != null) {
        // A resolved position highlights the caller together with its "+ offset" part as one link.
        int highlightEnd = lineStart + m.end(TRACE_OFFSET_GROUP);
        return new Result(highlightStart, highlightEnd, link);
      }
    } catch (NumberFormatException e) {
      // ignore
    }

    // Reached when there is no lookup, it finds nothing, or the offset didn't parse; here only the
    // caller name is highlighted, with one result item per matching symbol.
    List<HyperlinkInfo> links = linksToFunction(caller);
    if (links != null) {
      int highlightEnd = lineStart + m.end(TRACE_CALLER_GROUP);
      List<ResultItem> rs = ContainerUtil.map(links, info -> new Result(highlightStart, highlightEnd, info));
      return new Result(rs);
    }

    return null;
  }

  @Nullable
  private HyperlinkInfo lookup(@NotNull final String name, final long offset) {
    if (myLookup == null) return null;

    // The lookup runs on a pooled thread while this thread polls it, so a cancelled progress ends
    // the wait through checkCanceled instead of blocking on a slow lookup.
    final Future<SymbolLookup.SourcePosition> future = ApplicationManager.getApplication().executeOnPooledThread(
      () -> myLookup.lookup(name, offset)
    );
    // wait for the lookup result, check for canceling the whole operation
    new WaitFor() {
      @Override
      protected boolean condition() {
        ProgressManager.checkCanceled();
        return future.isDone();
      }
    };

    try {
      // If the wait ends before the future completes, no link is made rather than blocking in
      // get(); an exception from the lookup also yields null.
      SymbolLookup.SourcePosition pos = future.isDone() ? future.get() : null;
      return pos == null ? null : new OpenFileHyperlinkInfo(myProject, pos.file, pos.line, pos.column);
    } catch (InterruptedException | ExecutionException e) {
      return null;
    }
  }

  @Nullable
  private List<HyperlinkInfo> linksToFunction(@NotNull String name) {
    // find() tolerates surrounding spaces; a name not in the "[+-][Class selector]" form is
    // treated as a plain or mangled function name.
    Matcher m = myMethodPattern.matcher(name);
    if (m.find()) {
      final String className = m.group(2);
      final String methodName = m.group(3);
      return objcMethodHyperlinks(className, methodName);
    }

    return functionHyperlinks(name);
  }

  @Nullable
  private List<HyperlinkInfo> functionHyperlinks(@NotNull String mangledName) {
    // A null from the demangler means no links at all.
    final String fullName = myDemangler.demangleIfRequired(mangledName);
    if (fullName == null) return null;

    final String functionName = functionPartOfTheName(fullName);
    final CommonProcessors.CollectProcessor<OCSymbol> p = new CommonProcessors.CollectProcessor<OCSymbol>() {
      @Override
      protected boolean accept(OCSymbol symbol) {
        if (symbol instanceof OCFunctionSymbol) {
          OCFunctionSymbol fun = (OCFunctionSymbol)symbol;
          OCQualifiedName qn = fun.getResolvedQualifiedName(OCResolveContext.forSymbol(fun, myProject));
          if (qn != null) {
            // Only functions whose resolved qualified name with parent equals the whole demangled
            // string are kept; other symbol kinds and unresolved names are rejected.
            return fullName.equals(qn.getNameWithParent());
          }
          return false;
        }
        return false;
      }
    };

    // The cache is queried by the short name from functionPartOfTheName inside a read action, and
    // the processor above then narrows the candidates by full name.
    ApplicationManager.getApplication().runReadAction((Runnable)() -> OCGlobalProjectSymbolsCache.processTopLevelAndMemberSymbols(myProject, p, functionName));
    Collection<OCSymbol> ss = p.getResults();

    return ss.size() == 0 ? null : symbolHyperLinks(ss); // if no function found, just stay silent, don't do anything
  }

  @NotNull
  private static String functionPartOfTheName(@NotNull String fullName) {
    // For "ns::f(std::string)" the last ":" lies inside the parentheses, so the whole string is
    // returned.
    int firstOpenBraceIndex = fullName.indexOf("(");
    int lastColonIndex = fullName.lastIndexOf(":");
    int afterLastColonIndex = lastColonIndex + 1;

    // The name is cut only when a "(" appears after the last ":" plus one. For
    // "std::terminate(int, char)" this yields "terminate", and for "foo(int)" it yields "foo".
    // Names without a parenthesis after the last colon are used whole.
    if (firstOpenBraceIndex >= 0 && firstOpenBraceIndex > afterLastColonIndex) {
      // change std::terminate(int, char) to "terminate"
      return fullName.substring(afterLastColonIndex, firstOpenBraceIndex);
    } else {
      return fullName;
    }
  }

  @Nullable
  private List<HyperlinkInfo> objcMethodHyperlinks(@NotNull final String className, @NotNull final String methodName) {
    final CommonProcessors.CollectProcessor<OCSymbol> p = new CommonProcessors.CollectProcessor<OCSymbol>() {
      @Override
      protected boolean accept(OCSymbol symbol) {
        return symbol instanceof OCClassSymbol;
      }
    };

    // All top-level class symbols named className are collected, then each is asked for members
    // named methodName, so several class symbols can together contribute several methods.
    OCGlobalProjectSymbolsCache.processTopLevelSymbols(myProject, p, className);
    final CommonProcessors.CollectProcessor<OCMemberSymbol> methods = new CommonProcessors.CollectProcessor<>();
    final Collection<OCSymbol> clss = p.getResults();
    for (OCSymbol symbol : clss) {
      ((OCClassSymbol)symbol).processMembers(methodName, methods);
    }

    final Collection<OCMemberSymbol> ms = methods.getResults();
    return ms == null || ms.size() == 0 ? null : symbolHyperLinks(ms); // if no method found, just stay silent, don't do anything
  }

  /**
   * Converts any collection of symbols into a list of links; returns null for an empty input
   */
  @Nullable
  private List<HyperlinkInfo> symbolHyperLinks(@NotNull Collection<? extends OCSymbol> symbols) {
    // A symbol whose file or document can't be found maps to a null entry rather than being
    // dropped.
    return symbols.size() == 0 ? null : ContainerUtil.map(symbols, symbol -> symbolHyperlink(symbol));
  }

  @Nullable
  private HyperlinkInfo symbolHyperlink(@NotNull OCSymbol symbol) {
    final OCFile file = symbol.getContainingOCFile(myProject);
    if (file == null) return null;

    final VirtualFile virtualFile = file.getVirtualFile();
    if (virtualFile == null) return null;

    final Document document = PsiDocumentManager.getInstance(myProject).getDocument(file);
    if (document == null) return null;

    final int offset = symbol.getOffset();

    // Document lines and columns are zero-based; an offset of 120 on a line starting at 100 gives
    // column 20.
    final int line = document.getLineNumber(offset);
    final int column = offset - document.getLineStartOffset(line);

    return new OpenFileHyperlinkInfo(myProject, virtualFile, line, column);
  }
}
