/*
 * Runs one mod-java command in-process and captures what it reports over the progress-bar channel.
 * A receiver is opened on a free port and that port is passed to the command, so messages and
 * failures travel through it rather than through the exit code. Intermediate results are collected
 * in order, and a failure is read from the receiver only when it is closed, after the command has
 * returned.
 */
package io.moderne.modjava;

import io.moderne.modjava.commands.ModJava;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.openrewrite.internal.lang.Nullable;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

import picocli.CommandLine;

/**
 * Runs a mod-java command as the parent command line does: with a progress receiver on a port,
 * collecting its messages and the failure it reports.
 */
public final class ModJavaRunner {
    /**
     * A copy-on-write list, because the receiver's callback adds to it while the test thread may
     * later read it.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * Stays null unless closing the receiver throws a RemoteException.
     */
    @Nullable
    public String failure;

    public static ModJavaRunner run(String... args) throws Exception {
        ModJavaRunner runner = new ModJavaRunner();
        // Only intermediate results are recorded; every other progress call is accepted and
        // ignored.
        RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(new ProgressBar() {
            public void intermediateResult(@Nullable String message) {
                runner.messages.add(message);
            }

            public void finish(String message) {
            }

            public void close() {
            }

            public void step() {
            }

            public ProgressBar setExtraMessage(String extraMessage) {
                return this;
            }

            public ProgressBar setMax(int max) {
                return this;
            }
        });
        List<String> all = new ArrayList<>(Arrays.asList(args));
        all.addAll(List.of("--progress-bar-port", Integer.toString(receiver.getPort()),
                "--log", Files.createTempFile("mod-java", ".log").toString()));
        // The exit code returned by execute is ignored; failures reach the test only through the
        // receiver.
        new CommandLine(new ModJava()).execute(all.toArray(new String[0]));
        // The pause before closing gives messages sent just before the command returned time to
        // reach the list.
        Thread.sleep(300);
        try {
            receiver.close();
        } catch (RemoteException e) {
            // The reported failure arrives as the message of the exception thrown on close.
            runner.failure = e.getMessage();
        }
        return runner;
    }
}
