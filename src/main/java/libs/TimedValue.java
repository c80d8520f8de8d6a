/*
 * Holds a name with a long value, both fixed at construction.
 */
package libs;

/**
 * A named value.
 */
public class TimedValue {
    public final String name;
    public final long value;

    public TimedValue(String name, long value) {
        this.name = name;
        this.value = value;
    }
}
