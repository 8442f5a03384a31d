/*
 * Shows one incident, passed as JSON in the "incidentJson" extra, and lets the user reply to that
 * incident's tweet through a Tweeter. onCreate fills the text views and wires the send button,
 * then asks the Tweeter for the auth state. The Tweeter answers through the Observer callbacks:
 * they enable the button or toast why replies can't be sent, and later report each reply's
 * outcome.
 */
package com.selnetor.beepbeep;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * One incident, rebuilt from its source JSON, with a reply to its tweet.
 */
public class IncidentDetailActivity extends BaseActivity implements Tweeter.Observer {

	private Incident _incident;
	private Tweeter _tweeter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incident_detail);

		_incident = new Incident(getIntent().getStringExtra("incidentJson"));
		setText(R.id.textViewTitle, _incident.getTitle());
		setText(R.id.textViewOverview, _incident.getOverview());
		setText(R.id.textViewDescription, _incident.getDescription());
		setText(R.id.textViewProvider, _incident.getProvider());
		setText(R.id.textViewLink, _incident.getLink());
		setText(R.id.textViewCreatedAt, "Created " + _incident.getCreatedAt());
		setText(R.id.textViewUpdatedAt, "Updated " + _incident.getUpdatedAt());

		findViewById(R.id.buttonSendReply).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String reply = ((EditText) findViewById(R.id.editTextReply)).getText().toString();
				// _tweeter is read when the button is tapped, so its assignment below is in place
				// before any tap can reach here.
				_tweeter.postTweetInReplyTo(reply, _incident.getTweetId());
			}
		});

		_tweeter = new Tweeter(this, new PreferencesWrapper(this));
		_tweeter.registerObserver(this);
		_tweeter.checkAuthState();
	}

	private void setText(int viewId, String text) {
		((TextView) findViewById(viewId)).setText(text);
	}

	@Override
	public void notUserAuthorised() {
		showToast("No Twitter account authorised: replies can't be sent");
	}

	@Override
	public void userAuthorised() {
		findViewById(R.id.buttonSendReply).setEnabled(true);
	}

	@Override
	public void retrievedReplies(ArrayList<twitter4j.Status> _replies) {
	}

	@Override
	public void tweetSent() {
		((EditText) findViewById(R.id.editTextReply)).setText("");
		showToast("Reply sent");
	}

	@Override
	public void tweetNotSent(String msg) {
		// The Tweeter's message is shown as given, for example the server's refusal of an empty
		// reply.
		showToast(msg);
	}
}
