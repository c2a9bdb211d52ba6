/*
 * Declares an empty class with no fields or methods.
 */
package com.evvidor.mobile.sso.android.pkitokenmobile;

public class PasswordEncryption {
}
