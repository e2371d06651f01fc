package com.talnenex.fieldcompanion.androidgpsplugin;

public final class R
{

  /**
   * A suppressed constructor on a utility class to prevent instantiation.
   */
  private R()
  {
  }
}
