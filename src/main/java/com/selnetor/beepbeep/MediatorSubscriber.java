package com.selnetor.beepbeep;

/**
 * Receives the messages published on the app's Mediator.
 */
public interface MediatorSubscriber {
	void mediatorMessage(String msg, String... args);
}
