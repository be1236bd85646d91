/*
 * Eagerly created shared instance holding a Vector of listeners, set up empty in the private
 * constructor.
 */
package com.quaroren.zima.message;

import java.util.Vector;

public class StatusRegistry {
    private static StatusRegistry instance = new StatusRegistry();
    private Vector listeners;

    private StatusRegistry() {
        listeners = new Vector();
    }

    public static StatusRegistry getInstance() {
        return instance;
    }

}
