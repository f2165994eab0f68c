/*
 * Member-less marker annotation; lacking @Retention, it keeps the default CLASS retention.
 */
package com.jalvotec.android;

public @interface ScioApi { }
