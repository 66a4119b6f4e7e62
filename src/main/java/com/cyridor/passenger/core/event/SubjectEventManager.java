package com.cyridor.passenger.core.event;

import io.reactivex.subjects.PublishSubject;

/**
 * An {@link EventManager} that uses the Rx {@link PublishSubject}
 *
 * @param <T> class of the event to be notified
 */
public class SubjectEventManager<T> implements EventManager<T>, PublishSubjectHolder<T> {

    private PublishSubjectHolder<T> subjectHolder = new PublishSubjectHolderImpl<>();

    @Override
    public PublishSubject<T> getSubject() {
        return subjectHolder.getSubject();
    }

    @Override
    public void notifyEvent(T event) {
        // Only current subscribers receive the event. With no subscribers it is dropped, because a
        // PublishSubject does not replay.
        getSubject().onNext(event);
    }
}
