// Stand-in for the tuner library's marimba.channel.Application: what a channel's main class is.
package marimba.channel;

import java.awt.Event;

public interface Application {
    public void setContext(ApplicationContext context);
    public void start();
    public void stop();
    public boolean handleEvent(Event evt);
}
