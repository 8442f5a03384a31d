package com.selnetor.beepbeep;

import java.util.ArrayList;

/**
 * Passes messages between app components that hold no reference to each other.
 */
public class Mediator {

	private ArrayList<MediatorSubscriber> _subscribers = new ArrayList<MediatorSubscriber>();

	public void subscribe(MediatorSubscriber subscriber) {
		_subscribers.add(subscriber);
	}

	public void unSubscribe(MediatorSubscriber subscriber) {
		_subscribers.remove(subscriber);
	}

	public void publish(String msg, String... args) {
		for (MediatorSubscriber subscriber : _subscribers) {
			subscriber.mediatorMessage(msg, args);
		}
	}
}
