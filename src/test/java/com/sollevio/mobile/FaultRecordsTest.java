/*
 * Checks the fixed-code fault record, the word-filtered fault summary and the mapping of stages
 * and exception types to small integer codes, as plain JVM tests. A record hands out tickets from
 * begin(); record() keeps a fault only for the newest ticket and in-range values, and snapshot()
 * reads it back as a Value equal to a freshly built one.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import javax.net.ssl.SSLHandshakeException;

import org.junit.Test;

public class FaultRecordsTest {
    @Test
    public void startFaultIsRecordedAndSummarized() {
        FixedStartFaultRecord record = new FixedStartFaultRecord();
        long ticket = record.begin();
        SocketTimeoutException error = new SocketTimeoutException("read timeout");
        record.record(ticket, true, FixedConnectionFaultCategory.stage("verifying"),
                FixedConnectionFaultCategory.kind(error), 1_000L);
        // stage("verifying") maps to 5 and a SocketTimeoutException to 11, so the kept Value is
        // (5, 11, 1000).
        assertEquals(new FixedStartFaultRecord.Value(5, 11, 1_000L), record.snapshot());
        // From the message "read timeout" only the fixed word timeout survives as a reason.
        assertEquals("stage=verifying error=SocketTimeoutException reasons=timeout",
                SafeConnectionFault.summarize("verifying", error.getClass().getSimpleName(), error.getMessage()));
        // A dump is requested only by exactly one argument equal to DUMP_ARGUMENT, as the last
        // test shows.
        assertTrue(FixedStartFaultRecord.exactDumpRequest(new String[] {FixedStartFaultRecord.DUMP_ARGUMENT}));
    }

    @Test
    public void summaryKeepsOnlyFixedWords() {
        // A stage or error name outside the allowed words becomes unknown or Unknown; from the
        // message only known words remain, lower-cased, each once, in an order other than their
        // order in the text, and the host name is dropped.
        assertEquals("stage=unknown error=Unknown reasons=x509,certificate,tls",
                SafeConnectionFault.summarize("user@example", "bad kind=1",
                        "TLS: X509 certificate for secret.example, certificate again"));
        // A 61-character error name falls back to Unknown while 60 characters are kept, so 60 is
        // the limit; a null message leaves the reasons empty.
        assertEquals("stage=unknown error=Unknown reasons=",
                SafeConnectionFault.summarize(null, "k".repeat(61), null));
        assertEquals("stage=error error=" + "k".repeat(60) + " reasons=",
                SafeConnectionFault.summarize("error", "k".repeat(60), ""));
    }

    @Test
    public void categoriesPreferTheMostSpecificType() {
        assertEquals(0, FixedConnectionFaultCategory.stage("disconnected"));
        assertEquals(9, FixedConnectionFaultCategory.stage("stopping"));
        assertEquals(10, FixedConnectionFaultCategory.kind(new SecurityException()));
        // An SSLHandshakeException gets 12 and a ConnectException 13 instead of a broader I/O
        // code, and NumberFormatException 17, so the narrowest matching type wins.
        assertEquals(12, FixedConnectionFaultCategory.kind(new SSLHandshakeException("x")));
        assertEquals(13, FixedConnectionFaultCategory.kind(new ConnectException()));
        assertEquals(17, FixedConnectionFaultCategory.kind(new NumberFormatException()));
        assertEquals(21, FixedConnectionFaultCategory.kind(new UnsupportedOperationException()));
        // A bare Exception and an Error, which is no Exception at all, both fall to 0.
        assertEquals(0, FixedConnectionFaultCategory.kind(new Exception()));
        assertEquals(0, FixedConnectionFaultCategory.kind(new AssertionError()));
    }

    @Test
    public void recordDropsStaleTicketsAndOutOfRangeValues() {
        FixedStartFaultRecord record = new FixedStartFaultRecord();
        FixedStartFaultRecord.Value empty = record.snapshot();
        // The second begin() makes the first ticket stale; the next six calls are each dropped:
        // stale ticket, false flag, ticket 0, stage 10, kind 22, time 0.
        long stale = record.begin();
        long ticket = record.begin();
        record.record(stale, true, 1, 1, 1L);
        record.record(ticket, false, 1, 1, 1L);
        record.record(0L, true, 1, 1, 1L);
        record.record(ticket, true, 10, 1, 1L);
        record.record(ticket, true, 1, 22, 1L);
        record.record(ticket, true, 1, 1, 0L);
        assertEquals(empty, record.snapshot());
        // 9 and 21 are the highest stage and kind still kept.
        record.record(ticket, true, 9, 21, 2L);
        assertEquals(new FixedStartFaultRecord.Value(9, 21, 2L), record.snapshot());
        // A new begin() clears the kept fault.
        record.begin();
        assertEquals(empty, record.snapshot());
        // Any other string, or an extra argument after the right one, is no dump request.
        assertFalse(FixedStartFaultRecord.exactDumpRequest(new String[] {"gv-fixed-start-fault-v1"}));
        assertFalse(FixedStartFaultRecord.exactDumpRequest(
                new String[] {FixedStartFaultRecord.DUMP_ARGUMENT, "more"}));
    }
}
