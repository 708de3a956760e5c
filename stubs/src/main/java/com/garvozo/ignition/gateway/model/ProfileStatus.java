// Stand-in for the gateway host: the state of a profile with a message.
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.common.i18n.LocalizedString;

public class ProfileStatus {
    public enum State { Good, Errored, Unknown }

    public static final ProfileStatus UNKNOWN = new ProfileStatus(State.Unknown, LocalizedString.createRaw("Unknown"));

    private final State state;
    private final LocalizedString message;

    public ProfileStatus(State state, LocalizedString message) {
        this.state = state;
        this.message = message;
    }

    public State getState() { return state; }

    public LocalizedString getMessage() { return message; }
}
