package app.integrity;

import java.io.PrintStream;
import java.util.function.Consumer;

/**
 * Adapts a PrintStream to a Consumer, writing each accepted string as its own line.
 */
public final class PrintLineConsumer implements Consumer<String> {
    public final PrintStream printStream;

    public PrintLineConsumer(PrintStream printStream) {
        this.printStream = printStream;
    }

    @Override // java.util.function.Consumer
    public final void accept(String str) {
        this.printStream.println(str);
    }
}
