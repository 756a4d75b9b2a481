/*
 * Checks the static Debug logger through its public fields and setters: the out and err
 * thresholds, loading log.cfg and its fallback values, file output from log, and the dateTime
 * format. Debug's settings are static and shared by all tests, so each test sets the fields it
 * reads rather than relying on values left by another test. Files go into a TemporaryFolder that
 * JUnit creates and deletes around each test.
 */
package com.prinevel.platform.common;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DebugTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Debug is expected to put its files in a subdirectory it makes under the log path. This
     * helper reads the named file from the first directory found under the temporary root.
     */
    private List<String> linesOf(String fileName) throws Exception {
        File dated = folder.getRoot().listFiles(File::isDirectory)[0];
        return Files.readAllLines(new File(dated, fileName).toPath(), Charset.defaultCharset());
    }

    @Test
    public void outAndErrWriteOnlyFromTheirThreshold() throws Exception {
        Debug.setLogPath(folder.getRoot().getPath() + File.separator);
        Debug.logFile = "out.log";
        Debug.errFile = "err.log";
        Debug.logLevel = 30;
        Debug.errLevel = 10;
        // Writes at and just below each threshold: 30 and 10 must be kept while 29 and 9 are
        // dropped, so a message passes when its level is at least the threshold.
        Debug.out("out 30", 30);
        Debug.out("out 29", 29);
        Debug.err("err 10", 10);
        Debug.err("err 9", 9);
        assertEquals(Arrays.asList("out 30"), linesOf("out.log"));
        assertEquals(Arrays.asList("err 10"), linesOf("err.log"));
    }

    @Test
    public void setConfigPathReadsLogCfgAndFallsBackWithoutIt() throws Exception {
        FileWriter cfg = new FileWriter(folder.newFile("log.cfg"));
        // The keys logLevel, logFile, errorLevel and errorFile are expected to fill
        // Debug.logLevel, logFile, errLevel and errFile, in that order.
        cfg.write("logLevel=20\nlogFile=a.log\nerrorLevel=15\nerrorFile=b.log\n");
        cfg.close();
        Debug.setConfigPath(folder.getRoot().getPath() + File.separator);
        assertEquals(Arrays.asList(20, "a.log", 15, "b.log"), Arrays.asList(Debug.logLevel, Debug.logFile, Debug.errLevel, Debug.errFile));

        // A folder without log.cfg must reset all four fields to 10 and debug.log rather than keep
        // the values just loaded.
        Debug.setConfigPath(folder.newFolder("empty").getPath() + File.separator);
        assertEquals(Arrays.asList(10, "debug.log", 10, "debug.log"), Arrays.asList(Debug.logLevel, Debug.logFile, Debug.errLevel, Debug.errFile));
    }

    @Test
    public void logToFileWritesOneLinePerCallWithTheRealDate() throws Exception {
        Debug.setLogPath(folder.getRoot().getPath() + File.separator);
        Debug.logFile = "info.log";
        // With these flags, log output is expected to go to the file. The finally block restores
        // them to true and false even if log throws, because the fields outlive this test.
        Debug.debugMode = false;
        Debug.toFile = true;
        try {
            Debug.log("first");
            Debug.log("second", java.sql.Date.valueOf("2026-12-17"));
        } finally {
            Debug.debugMode = true;
            Debug.toFile = false;
        }
        List<String> lines = linesOf("info.log");
        assertEquals(2, lines.size());
        assertEquals("first", lines.get(0));
        // An object argument is expected to appear at the end of the line as its class name
        // followed directly by its text.
        assertTrue(lines.get(1), lines.get(1).endsWith("java.sql.Date2026-12-17"));
    }

    @Test
    public void dateTimeHasThreeDigitMilliseconds() {
        // Runs for over a second so that every millisecond value comes by, those under 100 too.
        long end = System.currentTimeMillis() + 1100;
        while (System.currentTimeMillis() < end) {
            String dateTime = Debug.dateTime();
            // The pattern requires zero padding, so a time 7 ms into a second must read .007,
            // never .7.
            assertTrue(dateTime, dateTime.matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}"));
        }
    }
}
