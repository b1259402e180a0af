/*
 * Runs two driver demo mains and a sandbox main, and checks fixed text in what they print. run
 * replaces System.out with an in-memory stream that flushes on each write, calls main, and then
 * puts the old stream back, so the capture covers exactly that one call.
 */
package raldemex;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

import raldemex.sandbox.Sandbox;

/**
 * Runs the programs' main methods and reads what they print.
 */
public class ProgramsTest {

    private static String run(Consumer<String[]> main) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            main.accept(new String[0]);
        } finally {
            // Restoring in finally means a main that throws cannot leave later output captured.
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    public void driverTestsGetTheRightReplyToAnRFReset() {
        for (Consumer<String[]> main : List.<Consumer<String[]>>of(raldemex.driver.DriverTest::main,
                raldemex.driver.legacy.DriverTest::main)) {
            String printed = run(main);
            // Each of the two mains must print the six-byte reply and then a true check.
            assertTrue(printed, printed.contains("- got result: [06, 00, 69, 00, F6, FA]\n- correct answer: true\n"));
        }
    }

    @Test
    public void sandboxPrintsHexFormsMergedBytesAndSerial() {
        String printed = run(Sandbox::main);
        assertTrue(printed, printed.startsWith("[FE, 03, 04, 03, FE, 03, E4, 54]\nFE030403FE03E454\n16777216\n"));
        assertTrue(printed, printed.contains("\n18303477725756908628\n"));
    }
}
