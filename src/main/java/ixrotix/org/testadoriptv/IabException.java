package ixrotix.org.testadoriptv;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
@SuppressWarnings("unused")
public class IabException extends Exception {
    /**
     * Set only by the constructor and returned by getResult.
     */
    IabResult mResult;

    @SuppressWarnings("unused")
    public IabException(IabResult r) {
        this(r, null);
    }
    @SuppressWarnings("unused")
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * Every constructor funnels here; the message comes from the result, so r must not be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    @SuppressWarnings("unused")
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    /** Returns the IAB result (error) that this exception signals. */
    @SuppressWarnings("unused")
    public IabResult getResult() { return mResult; }
}
