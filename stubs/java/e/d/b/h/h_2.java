// Stand-in for the string decoder the VPN setup calls (its library is not here). It decodes
// nothing: it hands back what it is given.
package e.d.b.h;

public final class h_2 {
    public static String a(String text) {
        return text;
    }
}
