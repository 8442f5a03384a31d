package com.selnetor.beepbeep;

import android.app.Application;

/**
 * Provides lifetime persistance to some app objects. In addition, a Mediator
 * object can be retrieved that allows communication between app components that
 * have no direct reference to each other
 */
public class BeepBeepApplication extends Application {

	/**
	 * Made once per process in onCreate, so every component that asks gets the same instance.
	 */
	private Mediator _mediator;

	@Override
	public void onCreate() {
		super.onCreate();
		_mediator = new Mediator();
	}

	public Mediator getMediator() {
		return _mediator;
	}
}
