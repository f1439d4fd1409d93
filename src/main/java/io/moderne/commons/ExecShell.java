/*
 * Builds an argument list one element at a time, then starts it as a process in the given
 * directory, merging stderr into stdout and appending both to a log file, and blocks until it
 * exits. Each builder method adds to the same list and returns this, so calls chain.
 */
package io.moderne.commons;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A command line, run in a directory with its output appended to a log file.
 */
public class ExecShell {
    /**
     * Index 0 is the program, and every later element is passed as one argument as it stands, with
     * no shell splitting or quoting.
     */
    private final List<String> command = new ArrayList<>();
    private final Path dir;

    public ExecShell(String command, Path dir) {
        this.command.add(command);
        this.dir = dir;
    }

    public ExecShell params(String... params) {
        command.addAll(Arrays.asList(params));
        return this;
    }

    public ExecShell arg(String arg) {
        command.add(arg);
        return this;
    }

    /**
     * Joins with no quoting: arg("-Dx", "a b") adds the single element "-Dx=a b".
     */
    public ExecShell arg(String name, String value) {
        command.add(name + "=" + value);
        return this;
    }

    /**
     * Runs the command and waits for it.
     *
     * @return the exit code
     */
    public int runAndLog(Path logFile) {
        try {
            return new ProcessBuilder(command)
                    .directory(dir.toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(logFile.toFile()))
                    .start()
                    .waitFor();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so callers further up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        // For display only: an element that contains spaces looks the same as several separate
        // ones.
        return String.join(" ", command);
    }
}
