// Stand-in for the C/C++ symbol-table building engine's ImpatientDeferredException: an impatient building step rescheduled its item instead of waiting.
package com.jetbrains.cidr.lang.symbols.symtable;

public class ImpatientDeferredException extends RuntimeException {
  public ImpatientDeferredException() {
    super(null, null, false, false);
  }
}
