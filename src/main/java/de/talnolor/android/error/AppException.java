/*
 * Checked exception type adding nothing beyond what Exception itself provides.
 */
package de.talnolor.android.error;

public class AppException extends Exception {

}
