/*
 * Exposes a public member list and groupInfo map, both created empty rather than null, for callers
 * to fill in directly.
 */
package com.welnera.radioworld.models.messages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Room {
    public List<String> member;
    public Map<String, String> groupInfo;

    public Room() {
        member = new ArrayList<>();
        groupInfo = new HashMap<>();
    }
}
