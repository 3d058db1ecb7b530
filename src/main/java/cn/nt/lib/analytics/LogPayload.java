package cn.nt.lib.analytics;

import java.util.List;

/**
 * Wraps a list of LogEntry records as one container object.
 */
public class LogPayload {
    public List<LogEntry> entries;

    public void setEntries(List<LogEntry> entries) {
        this.entries = entries;
    }
}
