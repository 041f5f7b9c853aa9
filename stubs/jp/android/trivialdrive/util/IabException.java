package jp.android.trivialdrive.util;

/**
 * Part of the stand-in for the Play billing client (see IabHelper): a failed billing query.
 */
public class IabException extends Exception {
}
