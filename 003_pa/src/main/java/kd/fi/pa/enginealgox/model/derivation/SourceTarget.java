package kd.fi.pa.enginealgox.model.derivation;

/**
 * A source side and its target side, such as one row of a mapping relationship.
 */
public class SourceTarget<S, T> {

    private final S source;

    private final T target;

    /**
     * Both references are fixed once built. Either side may be null.
     */
    public SourceTarget(S source, T target) {
        this.source = source;
        this.target = target;
    }

    public S getSource() {
        return source;
    }

    public T getTarget() {
        return target;
    }
}
