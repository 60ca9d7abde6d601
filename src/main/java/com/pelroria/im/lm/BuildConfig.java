package com.pelroria.im.lm;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
