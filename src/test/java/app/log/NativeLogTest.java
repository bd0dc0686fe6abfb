/*
 * Checks that NativeLog lines reach the debug file only while a file is set, and that the debug
 * limit reads back as written.
 */
package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import es.dorsatia.llamada.TestHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J21: logging through NativeLog into the native library's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NativeLogTest {

    @Test
    public void linesLandInTheDebugFileAndTheLimitIsKept() throws Exception {
        // Starts the test environment before any logging call.
        TestHost.start();
        File file = File.createTempFile("llamada_", ".log");
        NativeLog.setDebugLogFile(file.getAbsolutePath());
        NativeLog.printLog("\n[Prueba] una linea");
        // An empty path stops writing to the file, so the next line must not appear in it.
        NativeLog.setDebugLogFile("");
        NativeLog.printLog("\n[Prueba] fuera del fichero");

        // The file is read only after both lines were logged, so the second check is meaningful.
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(written.contains("[Prueba] una linea"));
        assertTrue(!written.contains("fuera del fichero"));

        // The limit written must read back unchanged.
        NativeLog.setDebugLimit(3);
        assertEquals(3, NativeLog.getDebugLimit());
    }
}
