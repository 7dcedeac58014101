// Stand-in for the Swift debugger support's SwiftDebuggerLanguageSupport: the debugger's support of Swift code.
package com.jetbrains.swift.execution.debugger;

import com.jetbrains.cidr.execution.debugger.CidrDebuggerLanguageSupport;

public abstract class SwiftDebuggerLanguageSupport extends CidrDebuggerLanguageSupport {
}
