package stubs.activex;

/*
 * STAND-IN: a failed COM call of a stand-in control (what Windows reports as a failing HRESULT / exception info).
 */
public class ComError extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public ComError(int code, String message) {
        super(message);
        this.code = code;
    }

    public ComError(int code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
