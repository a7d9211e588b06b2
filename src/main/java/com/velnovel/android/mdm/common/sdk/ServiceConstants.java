/*
 * Declares an empty final class that holds no constants.
 */
package com.velnovel.android.mdm.common.sdk;

public final class ServiceConstants {

}
