/*
 * Stand-in for the parent command line that starts mod-java: not part of mod-java itself.
 * It listens for progress on a RemoteProgressBarReceiver, starts mod-java in a child JVM with
 * "--progress-bar-port <its port>" added, prints each message, and exits 1 with the message when
 * the worker reported a failure.
 *
 *   java -cp target/mod-java.jar stubs/ProgressHost.java <mod-java args>
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.polyglot.RemoteException;
import org.openrewrite.polyglot.RemoteProgressBarReceiver;

public class ProgressHost {
    public static void main(String[] args) throws Exception {
        RemoteProgressBarReceiver receiver = new RemoteProgressBarReceiver(new ProgressBar() {
            @Override
            public void intermediateResult(String message) {
                System.out.println(message);
            }

            @Override
            public void finish(String message) {
                System.out.println(message);
            }

            @Override
            public void close() {
            }

            @Override
            public void step() {
            }

            @Override
            public ProgressBar setExtraMessage(String extraMessage) {
                return this;
            }

            @Override
            public ProgressBar setMax(int max) {
                return this;
            }
        });

        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "io.moderne.modjava.commands.ModJava"));
        command.addAll(Arrays.asList(args));
        if (!command.contains("help") && !command.contains("--help")) {
            command.addAll(List.of("--progress-bar-port", Integer.toString(receiver.getPort())));
        }
        int exitCode = new ProcessBuilder(command).inheritIO().start().waitFor();
        // Let the last messages arrive before the receiver closes.
        Thread.sleep(300);
        try {
            receiver.close();
        } catch (RemoteException e) {
            System.out.println("mod-java failed: " + e.getMessage());
            System.exit(1);
        }
        System.exit(exitCode);
    }
}
