package com.cyridor.passenger.core.event;

/**
 * Hands events to whoever listens.
 *
 * @param <T> class of the event to be notified
 */
public interface EventManager<T> {
    void notifyEvent(T event);
}
