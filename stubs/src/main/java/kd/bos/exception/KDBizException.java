/*
 * Stand-in for the host platform: the unchecked business exception. Built from a message, or
 * from an ErrorCode (its message) plus arguments that getArgs returns (never null).
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    private final Object[] args;

    public KDBizException(String message) {
        super(message);
        this.args = new Object[0];
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
        this.args = args == null ? new Object[0] : args;
    }

    public Object[] getArgs() {
        return args;
    }
}
