package jp.belmeria.googleplay.util;

/**
 * Thrown by a synchronous billing call that failed; it carries the call's result.
 */
public class IabException extends Exception {
    IabResult mResult;

    public IabException(int response, String message) {
        super(message);
        mResult = new IabResult(response, message);
    }
}
