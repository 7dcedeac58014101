/*
 * Turns mangled C++ symbol names into readable form by calling the native JBLDemangler class once
 * the shared lookup libraries are loaded, and returns names without the _Z prefix unchanged.
 */
package com.jetbrains.cidr.execution.symbolication;

import com.intellij.ui.mac.foundation.Foundation;
import com.intellij.ui.mac.foundation.ID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LookupLibDemangler extends LookupLibUser {
  @Nullable
  public String demangleIfRequired(@NotNull String name) {
    // only Itanium-mangled C++ names need demangling
    if (!name.startsWith("_Z")) {
      return name;
    }
    if (!loadLibIfRequired()) {
      // Null here means the native libraries could not be loaded, which callers can tell apart
      // from a name returned unchanged.
      return null;
    }
    // Draining the pool in finally frees the temporary NSString made for the argument.
    Foundation.NSAutoreleasePool pool = new Foundation.NSAutoreleasePool();
    try {
      ID nsDemangled = Foundation.invoke("JBLDemangler", "demangle:", new Object[]{Foundation.nsString(name)});
      if (ID.NIL.equals(nsDemangled)) {
        return null;
      }
      return Foundation.toStringViaUTF8(nsDemangled);
    }
    finally {
      pool.drain();
    }
  }
}
