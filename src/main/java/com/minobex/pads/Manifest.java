package com.minobex.pads;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.minobex.pads.permission.C2D_MESSAGE";
  }
}
