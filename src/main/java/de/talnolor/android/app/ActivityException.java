package de.talnolor.android.app;

/**
 * Exception caught while a {@link BaseMapActivity} is destroyed;
 * it holds no reference to the activity.
 */
public class ActivityException extends Exception {
}
