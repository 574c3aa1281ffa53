// Stand-in for the tuner library's marimba.castanet.client.CastanetObserver.
package marimba.castanet.client;

public interface CastanetObserver {
    public void notify(CastanetObject obj, int id, Object value);
}
