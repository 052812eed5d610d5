/*
 * A Snapshot carrying a timestamp, which toString adds to the parent's JSON form; if the parent's
 * string is not valid JSON, that string is returned unchanged.
 */
package com.norletor.kapp.util;

import com.fendevio.protocol.Snapshot;

import org.json.JSONException;
import org.json.JSONObject;

public class TimedSnapshot extends Snapshot {
    public long timestamp ;

    public TimedSnapshot(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        String ret;

        try {
            JSONObject o = new JSONObject(super.toString());

            o.put("timestamp", timestamp);
            ret = o.toString();
        } catch (JSONException e) {
            ret = super.toString();
        }

        return ret;
    }
}
