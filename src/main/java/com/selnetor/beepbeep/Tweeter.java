/*
 * Posts Twitter replies through twitter4j for the user whose OAuth token and secret are saved in
 * PreferencesWrapper, and reports each result to one Observer. checkAuthState has to run first:
 * with a saved token it builds the Twitter client and calls userAuthorised, otherwise it calls
 * notUserAuthorised. postTweetInReplyTo sends the update from an AsyncTask off the main thread,
 * then calls tweetSent, or tweetNotSent with the error message, on the main thread. Until
 * registerObserver is called, a no-op observer receives these callbacks.
 */
package com.selnetor.beepbeep;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class Tweeter {
    private Context _context;
    /**
     * Stays null until checkAuthState finds a saved token and runs initWithUserAuth.
     */
    private Twitter _twitter;
    private PreferencesWrapper _prefs;

    /**
     * Holds one observer only; each call to registerObserver replaces the previous one.
     */
    private Observer _observer;

    public Tweeter(Context parentContext, PreferencesWrapper prefs) {
        _context = parentContext;
        _observer = new NullObserver();
        _prefs = prefs;
    }

    public void registerObserver(Observer observer) {
            _observer = observer;
    }

    public void checkAuthState() {
        // Only the token is checked here; the secret is read later, when the client is built.
        if (_prefs.getTwitterOAuthToken() == null) {
            _observer.notUserAuthorised();
        } else {
            initWithUserAuth();
            // The client is built before the observer is notified, so the observer can post a
            // reply straight away.
            _observer.userAuthorised();
        }
    }

    private void initWithUserAuth() {
        final ConfigurationBuilder builder = new ConfigurationBuilder();
        builder.setOAuthConsumerKey("YOUR_TWITTER_CONSUMER_KEY");
        builder.setOAuthConsumerSecret("YOUR_TWITTER_CONSUMER_SECRET");

        // Access Token
        String access_token = _prefs.getTwitterOAuthToken();

        // Access Token Secret
        String access_token_secret = _prefs.getTwitterOAuthSecret();

        builder.setOAuthAccessToken(access_token);
        builder.setOAuthAccessTokenSecret(access_token_secret);

        final Configuration configuration = builder.build();
        final TwitterFactory factory = new TwitterFactory(configuration);
        // Each call builds a new client that replaces the previous one, using whatever credentials
        // are saved at that moment.
        _twitter = factory.getInstance();
    }

    public void postTweetInReplyTo(String tweet, String status_id_str) {
        // The parameters are passed in the order the task reads them: the tweet text first, then
        // the id of the status being replied to.
        new TwitterUpdateStatusAsync().execute(tweet, status_id_str);
    }

    private class TwitterUpdateStatusAsync extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {

            final String tweet = params[0];
            String status_id_str = params[1];
            final StatusUpdate stat = new StatusUpdate(tweet);
            // The id arrives as a decimal string; a value that is not numeric throws
            // NumberFormatException, which the catch below does not handle, since it catches only
            // TwitterException.
            final long status_id = Long.parseLong(status_id_str);
            stat.setInReplyToStatusId(status_id);
            // A null result means success; onPostExecute relies on this to choose between the two
            // callbacks.
            String error = null; // no error
            try {
                _twitter.updateStatus(stat);
            } catch (TwitterException e) {
                e.printStackTrace();
                error = e.getMessage();
            }

            return error;
        }

        @Override
        public void onPostExecute(String result) {
            // AsyncTask runs onPostExecute on the main thread, so observers can update views
            // directly.
            if (result == null) {
                _observer.tweetSent();
            } else {
                _observer.tweetNotSent(result);
            }
        }
    }

    public interface Observer {
        public void notUserAuthorised();
        public void userAuthorised();
        public void retrievedReplies(ArrayList<twitter4j.Status> _replies);

        void tweetSent();
        void tweetNotSent(String msg);
    }

    /**
     * Default observer whose methods do nothing, so Tweeter can call _observer without null checks
     * before one is registered.
     */
    private class NullObserver implements Observer {
        @Override
        public void notUserAuthorised() { }

        @Override
        public void userAuthorised() { }

        @Override
        public void retrievedReplies(ArrayList<twitter4j.Status> _replies) {}

        @Override
        public void tweetSent() { }

        @Override
        public void tweetNotSent(String msg) { }
    }
}
