package net.sysaza.psr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.sysaza.standin.PsrHost;

import org.bson.Document;

/**
 * Plays PsrHost commands on a copy of the example store, its API URLs pointed at the stand-in HTTP
 * server's free port.
 */
final class HostFixture {

    /**
     * Static, so the port is chosen once per class load and shared by every fixture in the JVM,
     * matching the one global system property.
     */
    private static final int PORT = freePort();

    private final Path dir;
    private final Path store;
    private String output = "";

    HostFixture(Path dir) throws IOException {
        this.dir = dir;
        this.store = dir.resolve("store.json");
        // This is a plain text replace, so every occurrence of the example address in the store is
        // moved to the chosen port.
        Files.writeString(store, Files.readString(Path.of("stubs/example/store.json"))
            .replace("127.0.0.1:18080", "127.0.0.1:" + PORT));
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port. The socket closes when the try ends, so the port
        // is free when chosen but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(PsrHost.PORT_SETTING, Integer.toString(socket.getLocalPort()));
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Plays the command on the store; returns the exit code and keeps what it printed. */
    int host(String... args) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The same stream takes both output and errors, so output() holds both, interleaved in the
        // order they were written.
        final PrintStream print = new PrintStream(bytes, true, StandardCharsets.UTF_8);
        final String[] command = new String[args.length + 1];
        // The store path always goes first; for example, host("run") executes [store, "run"].
        command[0] = store.toString();
        System.arraycopy(args, 0, command, 1, args.length);
        final int code = new PsrHost(print, print).execute(command);
        // This is overwritten on every call, so output() reflects only the most recent command.
        output = bytes.toString(StandardCharsets.UTF_8);
        return code;
    }

    String output() {
        return output;
    }

    /** Inserts the record through the table's insert logic block. */
    void insert(String table, Document record) throws IOException {
        // Every insert rewrites the same record.json, so each call only needs its own record.
        final Path file = Files.writeString(dir.resolve("record.json"), record.toJson());
        if (host("insert", table, file.toString()) != 0) {
            throw new AssertionError(output);
        }
    }

    static Document example(String name) throws IOException {
        return Document.parse(Files.readString(Path.of("stubs/example", name)));
    }

    Document state() throws IOException {
        return Document.parse(Files.readString(store));
    }

    List<Document> table(String name) throws IOException {
        // A table that is missing from the store reads as an empty list, not null.
        return state().getList(name, Document.class, new ArrayList<>());
    }

    Document only(String table) throws IOException {
        final List<Document> records = table(table);
        if (records.size() != 1) {
            throw new AssertionError(table + " holds " + records.size() + " records");
        }
        return records.get(0);
    }

    void edit(Consumer<Document> change) throws IOException {
        final Document state = state();
        change.accept(state);
        // The whole state is written back, and the next host(...) call reads this file.
        Files.writeString(store, state.toJson());
    }

    /** The stored job of that type, the last one submitted. */
    Document job(String type) throws IOException {
        return table("BatchJobs").stream().filter(job -> type.equals(job.get("JobType")))
            .reduce((first, second) -> second).orElseThrow(() -> new AssertionError("No " + type + " job"));
    }

    /** The example stack instance, created and run to Ready. */
    HostFixture withReadyInstance() throws IOException {
        insert("PSRStackInstance", example("stack-instance.json"));
        host("run");
        return this;
    }
}
