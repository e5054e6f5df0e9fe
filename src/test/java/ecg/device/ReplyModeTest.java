/*
 * ReplyMode values behave as flag sets. combine joins two sets, and subtract removes the other
 * value's flags. SingleCommandIgnoreBadReplies holds both SingleCommand and DuplicateReplies, and
 * No holds none.
 */
package ecg.device;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReplyModeTest {
    @Test
    public void combinesAndSubtractsFlags() {
        assertEquals(ReplyMode.SingleCommandIgnoreBadReplies, ReplyMode.SingleCommand.combine(ReplyMode.DuplicateReplies));
        assertEquals(ReplyMode.SingleCommand, ReplyMode.No.combine(ReplyMode.SingleCommand));
        assertEquals(ReplyMode.DuplicateReplies, ReplyMode.SingleCommandIgnoreBadReplies.subtract(ReplyMode.SingleCommand));
        assertEquals(ReplyMode.SingleCommand, ReplyMode.SingleCommandIgnoreBadReplies.subtract(ReplyMode.DuplicateReplies));
        // Subtracting a value with more flags than this one leaves No, and subtracting a flag that
        // is absent changes nothing.
        assertEquals(ReplyMode.No, ReplyMode.SingleCommand.subtract(ReplyMode.SingleCommandIgnoreBadReplies));
        assertEquals(ReplyMode.DuplicateReplies, ReplyMode.DuplicateReplies.subtract(ReplyMode.SingleCommand));
        assertEquals(ReplyMode.No, ReplyMode.DuplicateReplies.subtract(ReplyMode.DuplicateReplies));
    }
}
