import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The PrintGate server: computers print to it instead of to the printer. */
final class PrintGate {

    /** A refusal: the HTTP status and the message to answer with. */
    static final class Rej extends Exception {
        final int status;
        Rej(int status, String message) { super(message); this.status = status; }
    }

    /** Runs a Windows PowerShell script and waits for it to end. */
    static void powershell(String script) throws IOException, InterruptedException {
        Path tmp = Files.createTempFile("printgate-", ".ps1");
        try {
            // The byte-order mark makes Windows PowerShell read the script as UTF-8.
            Files.write(tmp, ("\uFEFF" + script).getBytes(StandardCharsets.UTF_8));
            new ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-File", tmp.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start().waitFor();
        } finally { Files.deleteIfExists(tmp); }
    }
}
