/*
 * Stand-in for the browser plug-in's netscape.javascript.JSException: a script or call on the
 * page failed.
 */
package netscape.javascript;

public class JSException extends RuntimeException {

    public JSException(String message) {
        super(message);
    }
}
