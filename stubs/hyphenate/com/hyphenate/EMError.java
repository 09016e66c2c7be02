/*
 * Stand-in for the Hyphenate chat SDK's EMError: the error codes the stand-in reports (login with
 * an empty user or password) and those a disconnect carries.
 */
package com.hyphenate;

public class EMError {

    public static final int INVALID_USER_NAME = 1;
    public static final int INVALID_PASSWORD = 2;
    public static final int USER_LOGIN_ANOTHER_DEVICE = 3;
    public static final int USER_REMOVED = 4;
}
