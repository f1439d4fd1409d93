/*
 * Base for the subcommands: picocli calls run, which opens a progress-bar connection to the
 * required port and passes it to the subclass's doRun. Any throwable from doRun is sent back over
 * that connection as a RemoteException instead of being thrown locally, and the connection is
 * closed afterwards.
 */
package io.moderne.modjava.commands;

import java.nio.file.Path;

import lombok.SneakyThrows;

import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarSender;

import picocli.CommandLine;

public abstract class ModJavaCommand implements Runnable {
    @CommandLine.Option(names = {"--progress-bar-port"}, required = true)
    public int progressBarPort;

    @CommandLine.Option(names = "--log", required = true)
    public Path logFile;

    @Override
    @SneakyThrows
    public final void run() {
        try (RemoteProgressBarSender progressBar = new RemoteProgressBarSender(progressBarPort)) {
            try {
                doRun(progressBar);
            } catch (Throwable t) {
                if (t instanceof RemoteException) {
                    progressBar.throwRemote((RemoteException) t);
                } else {
                    // An exception without a message gets a generic one, keeping the original as
                    // the cause.
                    progressBar.throwRemote(RemoteException.builder(t.getMessage() == null ?
                                    "Exception thrown from remote process" : t.getMessage())
                            .cause(t)
                            .build());
                }

                // Wait for the exception to transfer back before closing the socket
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Receives the open progress bar, which is closed when this returns or after a failure has
     * been forwarded.
     */
    public abstract void doRun(ProgressBar progressBar);
}
