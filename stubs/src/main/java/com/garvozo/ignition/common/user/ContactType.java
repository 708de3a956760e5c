// Stand-in for the gateway host: a kind of user contact.
package com.garvozo.ignition.common.user;

public record ContactType(String id) {
    public static final ContactType PHONE = new ContactType("phone");
}
