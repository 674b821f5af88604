/* Stand-in for the Paper API: an event handed to listeners. */
package org.bukkit.event;

/** An event; async ones are fired off the main thread. */
public abstract class Event {

    public String getEventName() {
        return getClass().getSimpleName();
    }
}
