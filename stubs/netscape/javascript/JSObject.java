/*
 * Stand-in for the browser plug-in's netscape.javascript.JSObject, the applet's handle on the
 * JavaScript window of the page that hosts it. Only what the applets call is here. The page itself
 * is played by standin.AppletPage, which extends this class.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

    /** Calls a function of the page's window with the given arguments. */
    public abstract Object call(String methodName, Object... args);

    /** Runs a script in the page's window and returns its value. */
    public abstract Object eval(String script);

    /** The window of the page that hosts the applet: its AppletContext, when that is a page. */
    public static JSObject getWindow(Applet applet) {
        AppletContext context = applet.getAppletContext();
        if (context instanceof JSObject) {
            return (JSObject) context;
        }
        throw new JSException("No JavaScript window for this applet");
    }
}
