package com.cyridor.passenger.core.event;

import io.reactivex.subjects.PublishSubject;

/**
 * Gives access to a Rx PublishSubject to subscribe to.
 *
 * @param <T> class of the event subject that will be returned
 */
public interface PublishSubjectHolder<T> {
    PublishSubject<T> getSubject();
}
