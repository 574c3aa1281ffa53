// Stand-in for the browser's netscape.security.ForbiddenTargetException.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
    public ForbiddenTargetException(String msg) {
	super(msg);
    }
}
