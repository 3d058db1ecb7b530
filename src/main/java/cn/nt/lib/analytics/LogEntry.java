package cn.nt.lib.analytics;

/**
 * Holds one log record: its content, type, numeric level, timestamp and tag.
 */
public class LogEntry {

    public String content;
    public String type;
    public int level;
    public long timestamp;
    public String tag;


}
