// Stand-in for the tuner library's marimba.castanet.client.CastanetConstants (the code uses the
// numbers themselves).
package marimba.castanet.client;

public interface CastanetConstants {
}
