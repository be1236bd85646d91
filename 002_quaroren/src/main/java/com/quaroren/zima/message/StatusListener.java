/*
 * Declares no methods; it only marks a type as an EventListener.
 */
package com.quaroren.zima.message;

import java.util.EventListener;

public interface StatusListener extends EventListener {
}
