// Stand-in for the host's rider RiderActionCallStrategy: which side (frontend or backend) handles an action first.
package com.jetbrains.rider.actions;

public enum RiderActionCallStrategy {
  FRONTEND_ONLY,
  BACKEND_ONLY,
  FRONTEND_FIRST,
  BACKEND_FIRST
}
