package cn.com.seltevo.portal;

/**
 * An error code. The transport's own faults use the constants; a code the server reports is kept
 * as it came.
 */
public final class PortalError {

    public static final PortalError IO_EXCEPTION = new PortalError(1201);
    public static final PortalError NO_CONTENT = new PortalError(1202);
    public static final PortalError UNPROCESSABLE_CONTENT = new PortalError(1203);

    private final int value;

    public PortalError(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
