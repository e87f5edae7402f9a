/*
 * Adapts any Appendable to the Writer API. asWriter returns the argument itself when it already is
 * a Writer, and otherwise wraps it in AppendableWriter, which forwards each write and append
 * straight to the target. Char-array writes pass through a reusable CharSequence view of the
 * array. flush and close do nothing, so the target is never flushed or closed through the wrapper.
 */
package app.util;

import java.io.IOException;
import java.io.Writer;
import java.util.Objects;

public abstract class Writers {

    public static Writer asWriter(Appendable appendable) {
        return (appendable instanceof Writer)
                ? ((Writer) appendable)
                : new AppendableWriter(appendable);
    }

    /**
     * Converts an arbitrary {@link Appendable} into a {@link Writer}.
     */
    public static final class AppendableWriter extends Writer {

        public final Appendable target;
        /**
         * One view per writer; each char-array write points it at the new array.
         */
        public final CharArraySequence buffer = new CharArraySequence();

        public AppendableWriter(Appendable target) {
            this.target = target;
        }

        @Override
        public void write(final int c) throws IOException {
            // The int is narrowed to a char, so only its low 16 bits are kept.
            this.target.append((char) c);
        }

        @Override
        public Writer append(CharSequence csq) throws IOException {
            this.target.append(csq);
            return this;
        }

        @Override
        public Writer append(CharSequence csq, int start, int end) throws IOException {
            this.target.append(csq, start, end);
            return this;
        }

        @Override
        public void write(final String str, final int off, int len) throws IOException {
            Objects.requireNonNull(str);
            // Appendable takes start and end, so the length becomes an end index: off 2 and len 3
            // append characters 2 to 4.
            this.target.append(str, off, off + len);
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            this.buffer.setChars(cbuf);
            // The view spans the whole array, and off and off + len choose the range the target
            // appends.
            this.target.append(this.buffer, off, off + len);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }

        public static class CharArraySequence implements CharSequence {
            public char[] chars;
            /**
             * Caches the full-array String for toString; setChars clears it when the array
             * changes.
             */
            public String cached;

            public CharArraySequence() {
            }

            @Override
            public char charAt(int index) {
                return this.chars[index];
            }

            @Override
            public int length() {
                return this.chars.length;
            }

            @Override
            public CharSequence subSequence(int start, int end) {
                // Returns a new String covering chars from start up to end, not a view of the
                // array.
                return new String(this.chars, start, end - start);
            }

            @Override
            public String toString() {
                if (cached == null) {
                    cached = new String(chars);
                }
                return cached;
            }

            public void setChars(char[] chars) {
                this.chars = chars;
                this.cached = null;
            }
        }
    }
}
