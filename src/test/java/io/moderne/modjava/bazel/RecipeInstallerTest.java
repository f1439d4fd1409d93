/*
 * Tests the install-recipes and sync commands, which place recipe jars in a recipes directory and
 * report what each jar offers. recipeJar builds a jar holding declarative recipe YAML at
 * META-INF/rewrite/rewrite.yml. The RunTest setup reuses it to install the recipe its run needs.
 * sync is tested against a local HTTP server that serves a list file and the jar, and against a
 * port where nothing listens.
 */
package io.moderne.modjava.bazel;

import com.sun.net.httpserver.HttpServer;

import io.moderne.modjava.ModJavaRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RecipeInstallerTest {
    /**
     * One declarative recipe, com.example.SayHi, which replaces Hello with Hi through the text
     * find-and-replace recipe.
     */
    static final String SAY_HI = "type: specs.openrewrite.org/v1beta/recipe\nname: com.example.SayHi\n" +
                                 "displayName: Say hi\ndescription: Replaces Hello with Hi.\nrecipeList:\n" +
                                 "  - org.openrewrite.text.FindAndReplace:\n      find: Hello\n      replace: Hi\n";

    @TempDir
    Path dir;

    /**
     * A recipe jar holding the declarative recipes of the YAML text.
     */
    static Path recipeJar(Path jar, String yaml) throws Exception {
        // Closing the stream before returning finishes the jar, so readers see a complete archive.
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("META-INF/rewrite/rewrite.yml"));
            out.write(yaml.getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }

    @Test
    void installCopiesTheJarAndReportsItsRecipes() throws Exception {
        Path jar = recipeJar(dir.resolve("say-hi.jar"), SAY_HI);
        Path recipes = dir.resolve("recipes");

        ModJavaRunner runner = ModJavaRunner.run("install-recipes", jar.toString(), "--recipes-dir", recipes.toString());

        assertNull(runner.failure);
        // The message gives the jar's file name, the recipe count and the recipe names.
        assertEquals(List.of("✓ say-hi.jar offers 1 recipes: com.example.SayHi"), runner.messages);
        // The jar is copied byte for byte, keeping its own file name.
        assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(recipes.resolve("say-hi.jar")));
    }

    @Test
    void installOfAMissingJarFails() throws Exception {
        ModJavaRunner runner = ModJavaRunner.run("install-recipes", dir.resolve("none.jar").toString(),
                "--recipes-dir", dir.resolve("recipes").toString());

        // The failure message is only the missing path.
        assertEquals(dir.resolve("none.jar").toString(), runner.failure);
    }

    @Test
    void syncFetchesTheListedJars() throws Exception {
        Path served = Files.createDirectories(dir.resolve("served"));
        Path jar = recipeJar(served.resolve("say-hi.jar"), SAY_HI);
        Files.writeString(served.resolve("recipes.txt"), "say-hi.jar\n");
        // Port 0 lets the system pick a free port, which is then read back from the server's
        // address for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Each request is served from the served directory by its path without the leading
            // slash. The list's relative entry say-hi.jar is therefore fetched beside recipes.txt.
            byte[] body = Files.readAllBytes(served.resolve(exchange.getRequestURI().getPath().substring(1)));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        Path recipes = dir.resolve("recipes");
        try {
            ModJavaRunner runner = ModJavaRunner.run("sync",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/recipes.txt",
                    "--recipes-dir", recipes.toString());

            assertNull(runner.failure);
            assertEquals(List.of("✓ say-hi.jar offers 1 recipes: com.example.SayHi"), runner.messages);
            assertArrayEquals(Files.readAllBytes(jar), Files.readAllBytes(recipes.resolve("say-hi.jar")));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void syncWithAnUnreachableServerFails() throws Exception {
        int port;
        // The socket is bound and then closed, leaving a loopback port on which nothing listens,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }

        ModJavaRunner runner = ModJavaRunner.run("sync", "http://127.0.0.1:" + port + "/recipes.txt",
                "--recipes-dir", dir.resolve("recipes").toString());

        assertTrue(runner.failure.contains("Connection refused"), runner.failure);
    }
}
