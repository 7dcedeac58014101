/*
 * Immutable disassembly line built through two factory methods. One takes the whole instruction
 * text; the other joins a mnemonic with its operands. The address and opcode list together give
 * the byte range the instruction covers, and the text plus the optional comment give the line
 * shown for it.
 */
package com.jetbrains.cidr.execution.debugger.backend;

import com.jetbrains.cidr.execution.debugger.memory.Address;
import com.jetbrains.cidr.execution.debugger.memory.AddressRange;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;

/**
 * A disassembled machine instruction: where it is, its bytes and its text.
 */
public final class LLInstruction {
  private final @NotNull Address myAddress;
  private final @NotNull List<Byte> myOpcodes;
  private final @NotNull String myInstruction;
  private final @Nullable String myComment;
  private final @Nullable LLSymbolOffset myFunctionOffset;

  /**
   * Private, so instances come only from the create methods.
   */
  private LLInstruction(@NotNull Address address,
                        @NotNull List<Byte> opcodes,
                        @NotNull String instruction,
                        @Nullable String comment,
                        @Nullable LLSymbolOffset functionOffset) {
    myAddress = address;
    myOpcodes = opcodes;
    myInstruction = instruction;
    myComment = comment;
    myFunctionOffset = functionOffset;
  }

  public static @NotNull LLInstruction create(@NotNull Address address,
                                              @NotNull List<Byte> opcodes,
                                              @NotNull String instruction,
                                              @Nullable String comment,
                                              @Nullable LLSymbolOffset functionOffset) {
    return new LLInstruction(address, opcodes, instruction, comment, functionOffset);
  }

  /**
   * An instruction reported as a mnemonic and its operands; they are joined by a space.
   */
  public static @NotNull LLInstruction create(@NotNull Address address,
                                              @NotNull List<Byte> opcodes,
                                              @NotNull String mnemonic,
                                              @Nullable String operands,
                                              @Nullable String comment,
                                              @Nullable LLSymbolOffset functionOffset) {
    // Null or empty operands leave the mnemonic alone with no trailing space: 'ret' with '' gives
    // 'ret', while 'mov' with 'rax, rbx' gives 'mov rax, rbx'.
    String instruction = operands == null || operands.isEmpty() ? mnemonic : mnemonic + " " + operands;
    return new LLInstruction(address, opcodes, instruction, comment, functionOffset);
  }

  public @NotNull Address getAddress() {
    return myAddress;
  }

  /**
   * The bytes the instruction takes; one byte when the debugger gave no opcodes.
   */
  public @NotNull AddressRange getRange() {
    // The end is start plus size minus one, so 4 opcode bytes at A give the range A to A+3, and an
    // empty list gives A to A.
    return new AddressRange(myAddress, myAddress.plus(Math.max(myOpcodes.size(), 1) - 1));
  }

  public @NotNull List<Byte> getOpcodes() {
    return myOpcodes;
  }

  public @NotNull String getInstruction() {
    return myInstruction;
  }

  public @Nullable String getComment() {
    return myComment;
  }

  public @Nullable LLSymbolOffset getFunctionOffset() {
    return myFunctionOffset;
  }

  /**
   * The line shown for the instruction: its text, then the comment after a semicolon.
   */
  public @NotNull String getDisassembly() {
    // A null or empty comment leaves just the text, so 'nop' with no comment stays 'nop', while
    // with comment 'pad' it gives 'nop ; pad'.
    return myComment == null || myComment.isEmpty() ? myInstruction : myInstruction + " ; " + myComment;
  }

  @Override
  public String toString() {
    // The address comes first, then the shown line, joined by a colon and a space.
    return myAddress + ": " + getDisassembly();
  }
}
