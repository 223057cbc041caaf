// Stand-in host: one notification the form showed.
package kd.bos.host;

/** kind is "tip" or "error". */
public record Notice(String kind, String text) {
    @Override
    public String toString() {
        return kind + ": " + text;
    }
}
