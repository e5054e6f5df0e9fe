/*
 * Reply handling mode whose ordinals 0 to 3 act as two bit flags, with value 1 set by
 * SingleCommand and value 2 by DuplicateReplies. combine and subtract are set union and difference
 * on those bits, and the predicates test single bits.
 */
package ecg.device;

public enum ReplyMode {
    No, SingleCommand, DuplicateReplies, SingleCommandIgnoreBadReplies;

    /**
     * True when the 1 bit is clear, that is, for No and DuplicateReplies.
     */
    public boolean isMultiReply() {
        switch (this) {
            case SingleCommand:
            case SingleCommandIgnoreBadReplies:
                return false;
            default:
                return true;
        }
    }

    public ReplyMode combine(ReplyMode other)
    {
        // ordinals are used as bit flags
        int index = ordinal() | other.ordinal();

        // An OR of two values in 0..3 stays in 0..3, so the index is always valid: SingleCommand
        // (1) with DuplicateReplies (2) gives 3, which is SingleCommandIgnoreBadReplies.
        return values()[index];
    }

    public ReplyMode subtract(ReplyMode other)
    {
        // Every branch below equals ordinal() & ~other.ordinal(): SingleCommandIgnoreBadReplies
        // (3) minus SingleCommand (1) gives 2, which is DuplicateReplies.
        if (this == other)
            return ReplyMode.No;

        switch(this) {
            case No:
                return this;
            case SingleCommandIgnoreBadReplies:
                if (other == ReplyMode.SingleCommand) {
                    return ReplyMode.DuplicateReplies;
                } else if (other == ReplyMode.DuplicateReplies) {
                    return ReplyMode.SingleCommand;
                } else if (other == ReplyMode.No) {
                    return this;
                } else
                    return ReplyMode.No;
            case SingleCommand:
                if (other == ReplyMode.No || other == ReplyMode.DuplicateReplies) {
                    return this;
                } else
                    return ReplyMode.No;
            case DuplicateReplies:
                if (other == ReplyMode.SingleCommandIgnoreBadReplies) {
                    return ReplyMode.No;
                } else {
                    return this;
                }
            default:
                return this;
        }
    }

    public int getReplyCount() {
        // Returns 0 for No and 1 for each other constant.
        switch (this) {
            case No: return 0;
            case SingleCommand:
            case SingleCommandIgnoreBadReplies:
            case DuplicateReplies:
                return 1;
        }

        throw new RuntimeException("not implemented for: " + name());
    }

    /**
     * The code the dongle is told the mode by: the ordinal.
     */
    public int getCode() {
        return ordinal();
    }

    /**
     * Whether any crutch is on, so the dongle's replies to a stop have to be waited for.
     */
    public boolean isEnabled() {
        return this != No;
    }

    public boolean isDuplicating() {
        // True when the 2 bit is set.
        switch(this) {
            case SingleCommandIgnoreBadReplies:
            case DuplicateReplies:
                return true;
            case SingleCommand:
            case No:
            default:
                return false;
        }
    }
}
