/*
 * Extends the applet context so channel code can reach its application context.
 */
package marimba.channel;

/**
 * The marimba.channel.AppletContext interface.
 */
public interface AppletContext extends java.applet.AppletContext {
    public ApplicationContext getApplicationContext();
}
