package com.xiaowei.core.rx;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * Replacement for the vendor's event bus: one RxJava 1 subject that any thread may post to;
 * subscribers get the events of one class posted after they subscribed.
 */
public class RxBus {
	private static volatile RxBus instance;
	private final Subject<Object, Object> bus = new SerializedSubject<Object, Object>(PublishSubject.create());

	public static RxBus getInstance() {
		if (instance == null) {
			synchronized (RxBus.class) {
				if (instance == null) {
					instance = new RxBus();
				}
			}
		}
		return instance;
	}

	public void post(Object event) {
		bus.onNext(event);
	}

	public <T> Observable<T> toObserverable(Class<T> eventType) {
		return bus.ofType(eventType);
	}
}
