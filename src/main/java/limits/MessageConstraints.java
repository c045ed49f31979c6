/*
 * Holds two immutable limits, a maximum line length and a maximum header count, set only through
 * Builder. Any limit not set on the builder is -1, so DEFAULT has -1 for both. Builder setters
 * return the builder for chaining, and build copies the current values into a new instance.
 */
package limits;

public class MessageConstraints implements Cloneable {

    public static final MessageConstraints DEFAULT = MessageConstraints.builder().build();

    private final int maxLineLength;
    private final int maxHeaderCount;

    /**
     * Package-private, so code outside this package must go through builder().
     */
    MessageConstraints(int maxLineLength, int maxHeaderCount) {
        super();
        this.maxLineLength = maxLineLength;
        this.maxHeaderCount = maxHeaderCount;
    }


    public static Builder builder() {
        return new Builder();
    }

    /**
     * A shallow copy is enough because both fields are final ints.
     */
    @Override
    protected MessageConstraints clone() throws CloneNotSupportedException {
        return (MessageConstraints) super.clone();
    }

    public int getMaxHeaderCount() {
        return this.maxHeaderCount;
    }

    public int getMaxLineLength() {
        return this.maxLineLength;
    }

    @Override
    public String toString() {
        return "[maxLineLength=" + this.maxLineLength + ", maxHeaderCount=" + this.maxHeaderCount + "]";
    }

    public static class Builder {

        private int maxLineLength;
        private int maxHeaderCount;

        /**
         * Both limits start at -1 until a setter changes them.
         */
        Builder() {
            super();
            this.maxLineLength = -1;
            this.maxHeaderCount = -1;
        }

        public MessageConstraints build() {
            return new MessageConstraints(this.maxLineLength, this.maxHeaderCount);
        }
        public Builder setMaxHeaderCount(final int maxHeaderCount) {
            this.maxHeaderCount = maxHeaderCount;
            return this;
        }

        public Builder setMaxLineLength(final int maxLineLength) {
            this.maxLineLength = maxLineLength;
            return this;
        }

    }
}
