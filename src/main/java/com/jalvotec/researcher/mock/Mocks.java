/*
 * Holds one constant boolean flag, MOCK_DEVICE, set to false.
 */
package com.jalvotec.researcher.mock;

public class Mocks {
    public static final boolean MOCK_DEVICE = false;
}
