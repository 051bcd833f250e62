/*
 * Adapts a PrintStream to Consumer<String>, writing each accepted string as its own line with
 * println.
 */
package app.integrity;

import java.io.PrintStream;
import java.util.function.Consumer;

public final class PrintLineConsumer implements Consumer<String> {
    public final PrintStream printStream;

    public PrintLineConsumer(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override
    public final void accept(String line) {
        this.printStream.println(line);
    }
}
