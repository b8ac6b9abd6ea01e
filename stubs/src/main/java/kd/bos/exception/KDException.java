// Stand-in for the host platform, written from its callers in this project.
package kd.bos.exception;

/**
 * 描述：平台业务异常
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
