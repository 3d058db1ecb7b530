package cn.nt.lib.analytics;

import java.util.List;

/**
 * Wraps a list of EventRecord objects as one container object.
 */
public class EventPayload {

    public List<EventRecord> list;

    public List<EventRecord> getList() {
        return list;
    }

    public void setList(List<EventRecord> list) {
        this.list = list;
    }
}
