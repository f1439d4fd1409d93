/*
 * Builds an execution context that turns parse progress and errors into progress-bar output.
 */
package io.moderne.commons.utils;

import io.moderne.commons.Icons;

import org.openrewrite.ExecutionContext;
import org.openrewrite.InMemoryExecutionContext;
import org.openrewrite.Parser;
import org.openrewrite.SourceFile;
import org.openrewrite.polyglot.ProgressBar;
import org.openrewrite.tree.ParsingEventListener;
import org.openrewrite.tree.ParsingExecutionContextView;

public final class ProgressUtils {
    private ProgressUtils() {
    }

    /**
     * Steps the progress bar once a parsed file, and reports each error through it.
     */
    public static ExecutionContext progressReportingExecutionContext(ProgressBar progressBar) {
        // Each error passed to the context becomes an intermediate line made of the warning icon,
        // a space, and the throwable's message.
        ExecutionContext ctx = new InMemoryExecutionContext(t ->
                progressBar.intermediateResult(Icons.WARNING + " " + t.getMessage()));
        ParsingExecutionContextView.view(ctx).setParsingListener(new ParsingEventListener() {
            @Override
            public void parsed(Parser.Input input, SourceFile sourceFile) {
                // Called once per parsed input, so the bar advances one step for each file.
                progressBar.step();
            }
        });
        return ctx;
    }
}
