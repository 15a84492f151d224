package ru.brivono;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
