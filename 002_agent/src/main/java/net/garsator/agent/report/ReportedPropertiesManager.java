/*
 * A single-thread timer calls send every 100 ms. report, getSize and send all lock the manager, so
 * the queue is touched by one thread at a time. send first drops expired values and decides
 * whether sending is due. It then drains the queue message by message and stops at the first
 * message no endpoint accepted, which stays queued for a later tick. close stops the timer and
 * flushes once.
 */
package net.garsator.agent.report;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import net.garsator.agent.AgentControl;
import net.garsator.agent.StaticFields;
import net.garsator.agent.configuration.HttpProvider;
import net.garsator.agent.configuration.ReportedPropertyConfiguration;
import net.garsator.agent.controller.AgentControllerApp;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the values that services report and posts them to every endpoint: no more often than the
 * minimum delay, and once a value has waited the maximum delay or a message is full. Each message
 * holds at most messageSize values (zero or less: no bound) and carries a progressive number.
 */
public class ReportedPropertiesManager {

    private static final Logger logger = Logger.getLogger(ReportedPropertiesManager.class.getName());
    /**
     * Delays are checked at this step, so a due send happens up to about 100 ms late.
     */
    private static final long TICK_MS = 100;

    private final List<String> endpoints = new ArrayList<>();
    private final long minDelayMs;
    private final long maxDelayMs;
    private final int messageSize;
    private final long startingDate;
    /**
     * Starts at the constructor value and grows by one per delivered message.
     */
    private long progressive;
    /**
     * Zero lets the first minimum-delay check pass at once.
     */
    private long lastSendMs = 0;
    /**
     * Kept in arrival order, so getFirst is the oldest waiting value.
     */
    private final LinkedList<Value> values = new LinkedList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    private static final class Value {
        private final ReportedPropertyConfiguration property;
        private final String value;
        /**
         * Stamped when the value is reported; expiry and the maximum delay both count from here.
         */
        private final long timestamp = System.currentTimeMillis();

        private Value(ReportedPropertyConfiguration property, String value) {
            this.property = property;
            this.value = value;
        }
    }

    public ReportedPropertiesManager(Collection<String> endpoints, long minDelayMs, long maxDelayMs, int messageSize,
            long startingDate, long progressive) {
        // A null or empty collection leaves no endpoints, so nothing is posted and values only
        // expire.
        if (endpoints != null) {
            this.endpoints.addAll(endpoints);
        }
        this.minDelayMs = minDelayMs;
        this.maxDelayMs = maxDelayMs;
        this.messageSize = messageSize;
        this.startingDate = startingDate;
        this.progressive = progressive;
        timer.scheduleWithFixedDelay(() -> send(false), TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    /**
     * Keeps value for property, cut to its limit; the oldest values of that id beyond its history
     * leave.
     */
    public synchronized void report(ReportedPropertyConfiguration property, String value) {
        String kept = value;
        // With a limit of 5, "abcdefgh" is kept as "abcde". A null value is kept as null.
        if (kept != null && property.getLimitValueSize() > 0 && kept.length() > property.getLimitValueSize()) {
            kept = kept.substring(0, property.getLimitValueSize());
        }
        values.add(new Value(property, kept));
        int count = 0;
        // Walks from newest to oldest, counting values with the same id, and removes those past
        // the limit. With a limit of 2 and values a, b, c, c and b stay and a goes. A limit of
        // zero or less removes even the new value.
        for (Iterator<Value> it = values.descendingIterator(); it.hasNext();) {
            if (it.next().property.getId().equals(property.getId()) && ++count > property.getMaxHistoricalMessages()) {
                it.remove();
            }
        }
    }

    /**
     * The values still waiting.
     */
    public synchronized int getSize() {
        dropExpired();
        return values.size();
    }

    private void dropExpired() {
        long now = System.currentTimeMillis();
        // A value leaves once its age exceeds its property's timeout; with timeout 0, any value at
        // least 1 ms old leaves.
        values.removeIf(v -> now - v.timestamp > v.property.getTimeoutMessagesMs());
    }

    private synchronized void send(boolean now) {
        try {
            dropExpired();
            long time = System.currentTimeMillis();
            // With size 10 and ten values waiting, the message is full even if the oldest is
            // younger than the maximum delay.
            boolean full = messageSize > 0 && values.size() >= messageSize;
            // A forced send skips both delays. Otherwise sending waits while the minimum delay
            // since the last send runs, or, when the message is not full, until the oldest value
            // has waited the maximum delay. With min 1000 and max 5000, a lone value reported long
            // after the last send goes out about 5000 ms later.
            if (values.isEmpty() || endpoints.isEmpty() || !now && (time - lastSendMs < minDelayMs
                    || !full && time - values.getFirst().timestamp < maxDelayMs)) {
                return;
            }
            // Set before posting, so a failed attempt also holds off the next one for the minimum
            // delay.
            lastSendMs = time;
            while (!values.isEmpty()) {
                // With size 3 and seven values, messages carry 3, 3 and then 1.
                int size = messageSize > 0 ? Math.min(messageSize, values.size()) : values.size();
                // Copied because subList is a view, which removing from the list would invalidate.
                List<Value> message = new ArrayList<>(values.subList(0, size));
                if (!post(message)) {
                    return;
                }
                // Value does not override equals, so removeAll matches by identity and removes
                // exactly the values just sent.
                values.removeAll(message);
            }
        } catch (RuntimeException e) {
            logger.severe("reporting properties failed: " + e);
        }
    }

    /**
     * Posts one message to every endpoint; true when at least one took it.
     */
    private boolean post(List<Value> message) {
        JSONArray properties = new JSONArray();
        for (Value v : message) {
            properties.put(new JSONObject().put(StaticFields.CONFIGURATION_REPORTED_PROPERTIES_PROPERTY_ID_JSON_FIELD,
                    v.property.getId()).put("value", v.value).put("timestamp", v.timestamp));
        }
        AgentControl agent = AgentControllerApp.getAgent();
        JSONObject body = new JSONObject()
                .put(StaticFields.CONFIGURATION_AGENT_SERIAL_NAME_JSON_FIELD,
                        agent.getConfigurationManager().getSerialName())
                .put("starting-date", startingDate).put("progressive", progressive).put("properties", properties);
        boolean delivered = false;
        // Every endpoint gets the same body even after one has accepted it; an endpoint that
        // refused is not retried for that message.
        for (String endpoint : endpoints) {
            try {
                HttpURLConnection connection = HttpProvider.open(agent, endpoint, true);
                int status = HttpProvider.post(connection, body.toString());
                // Any 2xx counts: 204 / 100 is 2.
                delivered |= status / 100 == 2;
                if (status / 100 != 2) {
                    logger.warning("reported properties to " + endpoint + " answered " + status);
                }
            } catch (IOException e) {
                logger.warning("reported properties to " + endpoint + " failed: " + e);
            }
        }
        // Raised after the body was built, so the next message carries the next number.
        if (delivered) {
            progressive++;
        }
        return delivered;
    }

    /**
     * Sends what waits, whatever the delays, and ends the timer.
     */
    public void close() {
        // Stops further ticks first; the forced send then posts what waits, and anything it cannot
        // deliver stays in memory.
        timer.shutdownNow();
        send(true);
    }
}
