package kd.mmc.sfc.report;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.Arrays;

import kd.bos.stub.Runner;

/**
 * Runs a report form through the runner as a user starts it, on the sample in stubs/data, and reads
 * what it prints.
 */
public final class ReportRun {

    private final String out;

    public ReportRun(String formId, String... commands) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Runner.run(formId, new StringReader(String.join("\n", commands)), new PrintStream(bytes, true, "UTF-8"));
        out = bytes.toString("UTF-8");
        assertFalse(out, out.contains("error:"));
    }

    /** The outsourcing report, signed in with all orgs and org 100 chosen, then the commands. */
    public static ReportRun withOrg(String... commands) throws IOException {
        String[] all = Arrays.copyOf(new String[]{"user 1 100 all", "open", "set org 100"}, 3 + commands.length);
        System.arraycopy(commands, 0, all, 3, commands.length);
        return new ReportRun("sfc_outpurexection_rpt", all);
    }

    /** Asserts that each text stands in the output. */
    public ReportRun has(String... texts) {
        for (String text : texts) {
            assertTrue("no <" + text + "> in\n" + out, out.contains(text));
        }
        return this;
    }

    public ReportRun lacks(String text) {
        assertFalse(out, out.contains(text));
        return this;
    }
}
