// Stand-in for the platform's kd.bos.exception.KDBizException.
package kd.bos.exception;

/** A business error; the form host shows its message as an error notification. */
public class KDBizException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
