/*
 * Loads two Xcode shared frameworks through JNA and then the bundled libjblookup.dylib, so that
 * subclasses can call the Objective-C classes it provides. loadLibIfRequired keeps the result in
 * two flags, and only an attempt that reaches the library sets the loaded flag.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.cidr.OCPathManager;
import com.jetbrains.cidr.xcode.Xcode;
import com.sun.jna.NativeLibrary;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public class LookupLibUser {
  private static final Logger LOG = Logger.getInstance(LookupLibUser.class);

  protected boolean myLibHasBeenLoaded;
  protected boolean myLibIsValid;

  protected boolean loadLibIfRequired() {
    if (myLibHasBeenLoaded) {
      return myLibIsValid;
    }

    // load frameworks

    if (!loadFramework("DebugSymbolsDT")) {
      // A missing framework returns false without setting myLibHasBeenLoaded, so the next call
      // tries every load again.
      return false;
    }

    if (!loadFramework("CoreSymbolicationDT")) {
      return false;
    }

    // load library
    myLibIsValid = tryLoadLibrary(OCPathManager.getBinFile("libjblookup.dylib"));
    myLibHasBeenLoaded = true;

    return myLibIsValid;
  }

  private static boolean loadFramework(@NotNull String name) {
    // The framework binary is looked up inside the SharedFrameworks directory, reached from the
    // Xcode path given by Xcode.getSubFile. For example, for DebugSymbolsDT that is
    // DebugSymbolsDT.framework/DebugSymbolsDT.
    final File libPath = Xcode.getSubFile(String.format("../SharedFrameworks/%s.framework/%s", name, name));
    return libPath.exists() && tryLoadLibrary(libPath);
  }

  private static boolean tryLoadLibrary(@NotNull File libraryFile) {
    try {
      NativeLibrary.getInstance(libraryFile.getAbsolutePath());
      return true;
    }
    catch (UnsatisfiedLinkError e) {
      // A link failure is logged and reported as false instead of being thrown.
      LOG.warn(e.getMessage());
      return false;
    }
  }
}
