package com.jetbrains.cidr.execution.debugger.evaluation;

import com.intellij.openapi.util.Key;
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess;
import com.jetbrains.cidr.execution.debugger.backend.LLValue;
import org.jetbrains.annotations.NotNull;

/**
 * A register of the debuggee, shown as a value. The drivers describe a register in its {@link LLValue}'s user data
 * under the keys here.
 */
public class CidrRegisterValue extends CidrPhysicalValue {
  /** Set on a value that is a register. */
  public static final Key<Boolean> IS_REGISTER_VALUE = Key.create("CidrRegisterValue.IS_REGISTER_VALUE");
  /** The register's raw contents, in hexadecimal. */
  public static final Key<String> RAW_VALUE = Key.create("CidrRegisterValue.RAW_VALUE");
  /** The register's contents in its natural form (e.g. a floating point number), when that differs from the raw one. */
  public static final Key<String> ALTERNATIVE_VALUE = Key.create("CidrRegisterValue.ALTERNATIVE_VALUE");
  /** Whether the register may be written. */
  public static final Key<Boolean> MODIFIABLE = Key.create("CidrRegisterValue.MODIFIABLE");

  private final @NotNull LLValue myRegister;

  public CidrRegisterValue(@NotNull CidrDebugProcess process, @NotNull LLValue register) {
    super(process, register, register.getReferenceExpression());
    myRegister = register;
  }

  public @NotNull LLValue getRegister() {
    return myRegister;
  }
}
