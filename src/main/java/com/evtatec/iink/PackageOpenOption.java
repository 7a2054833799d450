package com.evtatec.iink;

/**
 * How a package is opened. The ordinal is passed to the native side.
 */
public enum PackageOpenOption
{
  /** Open an existing package; fails when it is missing. */
  EXISTING,
  /** Open the package, creating it when it is missing. */
  CREATE,
  /** Create a new package; fails when it already exists. */
  CREATE_NEW
}
