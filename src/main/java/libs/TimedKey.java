package libs;

/**
 * It differs from TimedValue only by this three-argument constructor.
 */
public final class TimedKey extends TimedValue {
    // The third value is accepted but not stored.
    public TimedKey(String name, long value, long ignored) {
        super(name, value);
    }
}
