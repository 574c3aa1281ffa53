// Stand-in for the tuner library's marimba.castanet.client.CastanetException: an error code, its
// detail and the value it concerns.
package marimba.castanet.client;

public class CastanetException extends Exception {
    public int code;
    public int detail;
    public Object value;

    public CastanetException(int code, int detail, Object value) {
	super(code + "/" + detail + ": " + value);
	this.code = code;
	this.detail = detail;
	this.value = value;
    }
}
