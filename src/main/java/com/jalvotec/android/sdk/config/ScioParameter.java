package com.jalvotec.android.sdk.config;

/**
 * A single Scio parameter, made of a key that identifies the parameter<BR>\n
 * and the parameter's value.
 */
public class ScioParameter {

   /**
    * The Number of Frames to Sample for dark.
    */
    public static int NUM_OF_DARK_FRAMES_TO_SAMPLE_PARAM = 0x01;
    /**
    * The Number of Frames to Sample for spectrum.
    */
   public static int NUM_OF_FRAMES_TO_SAMPLE_PARAM;
    /**
    * The  LED current.
    */
   public static int LED_CURRENT = 0x05;
    /**
    * The  integration time.
    */
   public static int INTEGRATION_TIME_PARAM = 0x06;
    /**
    * The Auto Exposure flag.
    */
   public static int AUTO_EXPOSURE_PARAM = 0x08;


    /* Class Members */

    /**
     * The parameter code.
     */
    public int        key;


        /**
         * Stands for the Value of the parameter
         */
    public int        value;

    /**
     * Constructor - Creates a new Parameter instance
     * @param key the parameter code
     * @param value the parameter value
     */
    public ScioParameter(int key, int value)
    {
        // Key and value are stored as given, with no check against the codes above.
        // NUM_OF_FRAMES_TO_SAMPLE_PARAM holds 0 because it has no initializer.
        this.key = key;
        this.value = value;
    }
}
