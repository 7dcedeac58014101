/*
 * Maps a caller symbol and an offset within a set of binaries to a source position by asking a
 * native JBLServices lookup object, which is created lazily from the binaries and the architecture
 * id. Each lookup retains that object for the length of the call and releases it afterwards, while
 * dispose releases the stored reference; lazy creation and dispose are synchronized on the
 * instance. The native reply is parsed as file:line:column text and turned into a zero-based
 * position in a local file.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;
import com.sun.jna.Pointer;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NativeLibLookup extends LookupLibUser implements Disposable, SymbolLookup {
  private static final Logger LOG = Logger.getInstance(NativeLibLookup.class);

  @NotNull
  private final Collection<File> myBinaries;
  @NotNull
  private final String myArchId;
  private ID myLookup;
  /**
   * The selectors and the NSString class are resolved once per instance and reused on every
   * lookup.
   */
  private final Pointer myLookupSelector = Foundation.createSelector("sourceInfoForCallable:offset:");
  private final Pointer myIsKindOfClassSelector = Foundation.createSelector("isKindOfClass:");
  private final ID myNSStringClass = Foundation.getObjcClass("NSString");

  public NativeLibLookup(@NotNull Collection<File> binaries, @NotNull String archId) {
    this.myBinaries = binaries;
    this.myArchId = archId;
  }

  public synchronized void dispose() {
    if (!isNull(this.myLookup)) {
      Foundation.invoke(this.myLookup, "release", new Object[0]);
      this.myLookup = ID.NIL;
    }
  }

  private static boolean isNull(@Nullable ID ptr) {
    return (ptr == null) || (ID.NIL.equals(ptr));
  }

  @Nullable
  public SourcePosition lookup(@NotNull String caller, long offset) {
    // Any error, including a failed native call, is logged and turned into a null result.
    try {
      return lookupInternal(caller, offset);
    }
    catch (Throwable e) {
      LOG.warn("caller lookup failed with exception", e);
    }
    return null;
  }

  @Nullable
  private SourcePosition lookupInternal(@NotNull String caller, long offset) {
    // The extra retain keeps the object alive even if dispose releases the stored reference during
    // the call; the release in finally balances it.
    ID lookup = getValidRetainedLookup();
    if (isNull(lookup)) {
      return null;
    }
    try {
      String encodedResult;
      // The Java string is copied out before the pool drains, because the pool frees the
      // autoreleased reply and the argument.
      Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
      try {
        ID objcResult = Foundation.invoke(lookup, this.myLookupSelector, new Object[]{Foundation.nsString(caller),
          Long.valueOf(offset)});
        // A reply that is nil or not an NSString means no position was found.
        if (!isNSString(objcResult)) {
          return null;
        }
        encodedResult = Foundation.toStringViaUTF8(objcResult);
      }
      finally {
        pool.drain();
      }
      if (encodedResult == null) {
        return null;
      }
      // expected format: <file>:<line>:<column>, line and column 1-based
      String[] comps = encodedResult.split(":");
      // Fields after the third are ignored.
      if (comps.length < 3) {
        LOG.warn("encoded source position has invalid format: " + encodedResult);
        return null;
      }
      String fileName = comps[0];

      VirtualFile file = findFile(fileName);
      if (file == null) {
        LOG.warn("can't find file: " + fileName);
        return null;
      }
      int line = StringUtil.parseInt(comps[1], -1);
      if (line < 0) {
        LOG.warn("encoded source position has invalid format of line: " + encodedResult);
        return null;
      }
      int column = StringUtil.parseInt(comps[2], -1);
      if (column < 0) {
        LOG.warn("encoded source position has invalid format of column: " + encodedResult);
        return null;
      }
      return new SymbolLookup.SourcePosition(file, line > 0 ? line - 1 : 0, column > 0 ? column - 1 : 0);
    }
    finally {
      Foundation.invoke(lookup, "release", new Object[0]);
    }
  }

  /**
   * Protected, so a subclass may resolve the path in a different way.
   */
  @Nullable
  protected VirtualFile findFile(@NotNull String fileName) {
    return LocalFileSystem.getInstance().findFileByPath(fileName);
  }

  private boolean isNSString(@Nullable ID ptr) {
    if (isNull(ptr)) {
      return false;
    }
    ID isNSString = Foundation.invoke(ptr, this.myIsKindOfClassSelector, new Object[]{this.myNSStringClass});
    return isNSString.booleanValue();
  }

  @NotNull
  private synchronized ID getValidRetainedLookup() {
    if (this.myLookup != null) {
      return Foundation.invoke(this.myLookup, "retain", new Object[0]);
    }
    // With no binaries, nothing is loaded and no native object is created, so the caller gets NIL.
    if (this.myBinaries.size() == 0) {
      return ID.NIL;
    }
    if (!loadLibIfRequired()) {
      return ID.NIL;
    }
    // The paths chosen by SymbolicationUtils go to the native side as an NSMutableArray, together
    // with the architecture id.
    List<String> binaryPaths = SymbolicationUtils.collectBinariesForLookup(this.myBinaries);
    Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
    try {
      ID nsMutablePaths = Foundation.invoke("NSMutableArray", "array", new Object[0]);
      for (String binary : binaryPaths) {
        Foundation.invoke(nsMutablePaths, "addObject:", new Object[]{Foundation.nsString(binary)});
      }
      ID nsArchString = Foundation.nsString(this.myArchId);
      this.myLookup = Foundation.invoke("JBLServices", "newLookupWithPaths:architectureId:", new Object[]{nsMutablePaths, nsArchString});
    }
    finally {
      pool.drain();
    }
    // myLookup holds the object returned by newLookupWithPaths as its own reference, and the
    // caller gets an extra retain that it must release.
    return Foundation.invoke(this.myLookup, "retain", new Object[0]);
  }
}
