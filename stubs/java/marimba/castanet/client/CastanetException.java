// Stand-in for the tuner library's marimba.castanet.client.CastanetException: an error code, its
// detail and the value it concerns.
package marimba.castanet.client;

public class CastanetException extends Exception {
    public CastanetException(int code, int detail, Object value) {
	super(code + "/" + detail + ": " + value);
    }
}
