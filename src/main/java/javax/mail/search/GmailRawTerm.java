package javax.mail.search;

import javax.mail.Message;

/**
 * Holds a raw Gmail search string. It never matches a message locally.
 */
public class GmailRawTerm extends SearchTerm
{
    private String mRawSearchTerm;

    public String getRawSearchTerm() {
        return mRawSearchTerm;
    }

    public GmailRawTerm(String rawSearchTerm) {
        mRawSearchTerm = rawSearchTerm;
    }

    @Override
    public boolean match(Message msg) {
        // Always false, so applying this term locally keeps no message.
        return false;
    }
}
