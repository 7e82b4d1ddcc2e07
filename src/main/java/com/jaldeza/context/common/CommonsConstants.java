package com.jaldeza.context.common;

/**
 * Common constants from the maths and language packages.
 * 
 */
public final class CommonsConstants {

  /* ------------------------------------------------------------------------------------------- */
  /**
   * Special character constants.
   */
  public static final class Characters {

    /**
     * Used by readers to indicate lines being continued.
     */
    public static final String CONTINUATION_CHARACTER = "\\";

    /**
     * Private constructor.
     */
    private Characters() {
    }
  }

  /* ------------------------------------------------------------------------------------------- */
  /**
   * Universal constants.
   */
  public static final class Universal {

    /** The number of nanoseconds in a second as a float. */
    public static final float NANO_SECONDS_PER_SECOND_AS_FLOAT = 1000000000.0f;

    /** Percent constant for % values. */
    public static final int PERCENT = 100;

    /** Percent constant for % values as float. */
    public static final float PERCENT_AS_FLOAT = 100.0f;

    /** Millis constant. */
    public static final int MILLIS = 1000;

    /** Millis constant. */
    public static final float MILLIS_AS_FLOAT = 1000.0f;

    /** The integer value 64. */
    public static final int TWO_POWER_6 = 64;

    /** The integer value 128. */
    public static final int TWO_POWER_7 = 128;

    /** The integer value 2 to the power 16 (65536), that is the shift operator 1 << 16. */
    public static final int TWO_POWER_16 = 65536;

    /** The multiplier for creating hash codes. */
    public static final int HASH_CODE_MULTIPLIER = 31;

    /**
     * Private constructor.
     */
    private Universal() {
    }
  }

  /**
   * Prevent instantiation.
   */
  private CommonsConstants() {
  }
}
