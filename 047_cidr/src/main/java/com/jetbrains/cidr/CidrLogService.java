package com.jetbrains.cidr;

import com.intellij.openapi.diagnostic.Logger;

/**
 * The log of the C/C++ support's services.
 */
public final class CidrLogService {
  public static final Logger LOG = Logger.getInstance("#com.jetbrains.cidr");

  private CidrLogService() {
  }
}
