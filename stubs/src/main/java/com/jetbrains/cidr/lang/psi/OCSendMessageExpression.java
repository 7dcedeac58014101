// Stand-in for the C/C++ language engine's OCSendMessageExpression: an Objective-C message send.
package com.jetbrains.cidr.lang.psi;

import org.jetbrains.annotations.NotNull;

import java.util.List;

public interface OCSendMessageExpression extends OCExpression {
  @NotNull List<OCMessageArgument> getArguments();

  OCExpression getReceiverExpression();

  java.util.List<OCExpression> getArgumentExpressions();

  String getMessageSelector();

  Responders getProbableResponders();

  /** The methods a message may reach: the one resolve settled on, if any, and all candidates. */
  final class Responders {
    private final @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol myKnownResponder;
    private final @org.jetbrains.annotations.NotNull java.util.List<com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol> myAllResponders;

    public Responders(@org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol knownResponder,
                      @org.jetbrains.annotations.NotNull java.util.List<com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol> allResponders) {
      myKnownResponder = knownResponder;
      myAllResponders = allResponders;
    }

    public @org.jetbrains.annotations.Nullable com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol getKnownResponder() {
      return myKnownResponder;
    }

    public @org.jetbrains.annotations.NotNull java.util.List<com.jetbrains.cidr.lang.symbols.objc.OCMethodSymbol> getAllResponders() {
      return myAllResponders;
    }
  }
}
