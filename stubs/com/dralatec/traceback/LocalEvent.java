// Stand-in for the traceback agent's LocalEvent: a handler of an event the agent sees.
package com.dralatec.traceback;

import org.json.JSONObject;

public interface LocalEvent {
    void onEvent(JSONObject json, Object... params);
}
