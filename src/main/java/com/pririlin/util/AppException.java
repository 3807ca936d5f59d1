/*
 * Checked exception with no message or fields; only its type carries meaning.
 */
package com.pririlin.util;

public final class AppException extends Exception {}
