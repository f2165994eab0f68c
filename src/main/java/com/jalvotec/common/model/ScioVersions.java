/*
 * Declares one version identifier as a string constant.
 */
package com.jalvotec.common.model;

public class ScioVersions {
    public static final String SCIO_1_1 = "scio_1_1";
}
