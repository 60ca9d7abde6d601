/*
 * Declares the fully qualified name of the package's C2D_MESSAGE permission as a constant.
 */
package com.pelroria.im.lm;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.pelroria.im.lm.permission.C2D_MESSAGE";
  }
}
