/*
 * Lets ContentVerifier.hashFiles run as a Callable, for instance on an executor, passing along its
 * counter, file list and root unchanged; call returns null once that call returns.
 */
package app.integrity;

import com.calteren.ro3.artbootstrap.ContentVerifier;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

public final class VerifierTask implements Callable<Void> {
    public final AtomicInteger counter;
    public final ArrayList files;
    public final Path root;

    public VerifierTask(AtomicInteger counter, ArrayList files, Path root) {
        this.counter = counter;
        this.files = files;
        this.root = root;
    }

    @Override
    public final Void call() {
        ContentVerifier.hashFiles(this.counter, this.files, this.root);
        return null;
    }
}
