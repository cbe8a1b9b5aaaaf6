/*
 * Declares the limits for one reported-property stream, named by an id: how many past messages to
 * keep, a message timeout in milliseconds and a cap on value size.
 */
package net.garsator.agent.configuration;

public interface ReportedPropertyConfiguration {
    public String getId();

    public void setId(String id);

    public int getMaxHistoricalMessages();

    public void setMaxHistoricalMessages(int maxHistoricalMessages);

    public long getTimeoutMessagesMs();

    public void setTimeoutMessagesMs(long timeoutMessagesMs);

    public int getLimitValueSize();

    public void setLimitValueSize(int limitValueSize);
}
