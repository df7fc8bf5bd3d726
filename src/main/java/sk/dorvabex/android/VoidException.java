/*
 * Checked exception extending Throwable directly, with constructors that pass a message, a cause,
 * or both to Throwable.
 */
package sk.dorvabex.android;

public class VoidException extends Throwable {
    private static final long serialVersionUID = 6699700341128899604L;

    public VoidException(String detailMessage) {
        super(detailMessage);
    }

    public VoidException(Throwable throwable) {
        super(throwable);
    }

    public VoidException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

}
