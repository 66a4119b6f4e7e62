package com.cyridor.passenger.core.event;

import io.reactivex.subjects.PublishSubject;

/**
 * Implementation of a SubjectHolder with a Rx PublishSubject.
 *
 * @param <T> class of the event subject that will be returned
 */
public class PublishSubjectHolderImpl<T> implements PublishSubjectHolder<T> {

    /**
     * One PublishSubject per holder, created once. Every getSubject call returns that same
     * subject.
     */
    private PublishSubjectHolder<T> subject =
            new PublishSubjectHolder<T>() {
                private PublishSubject<T> publishSubject = PublishSubject.create();

                @Override
                public PublishSubject<T> getSubject() {
                    return publishSubject;
                }
            };

    @Override
    public PublishSubject<T> getSubject() {
        return subject.getSubject();
    }
}
