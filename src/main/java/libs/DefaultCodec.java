/*
 * Builds a BaseCodec whose processor is a StreamFilter over a new ByteSource.
 */
package libs;

public final class DefaultCodec extends BaseCodec {
    public DefaultCodec() {
        super((Processor) new StreamFilter(
                new ByteSource()));
    }
}
