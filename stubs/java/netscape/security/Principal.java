// Stand-in for the browser's netscape.security.Principal: who a class's code comes from.
package netscape.security;

public class Principal {
    String name;

    public Principal(String name) {
	this.name = name;
    }

    public boolean equals(Object obj) {
	return (obj instanceof Principal) && ((Principal)obj).name.equals(name);
    }

    public int hashCode() {
	return name.hashCode();
    }

    public String toString() {
	return name;
    }
}
