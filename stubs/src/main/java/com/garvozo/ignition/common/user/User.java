// Stand-in for the gateway host: a user of a user source, with properties and contact info.
package com.garvozo.ignition.common.user;

import com.garvozo.ignition.common.config.Property;

import java.util.List;
import java.util.Map;

public class User {
    public static final Property<String> Username = new Property<>("username", String.class, null);
    public static final Property<String> FirstName = new Property<>("firstName", String.class, null);
    public static final Property<String> LastName = new Property<>("lastName", String.class, null);
    public static final Property<String> Language = new Property<>("language", String.class, null);

    private final Map<String, String> properties;
    private final List<ContactInfo> contactInfo;

    public User(Map<String, String> properties, List<ContactInfo> contactInfo) {
        this.properties = properties;
        this.contactInfo = contactInfo;
    }

    public <T> T get(Property<T> property) { return property.from(properties); }

    public <T> T getOrElse(Property<T> property, T orElse) {
        T value = get(property);
        return value == null ? orElse : value;
    }

    public String getId() { return get(Username); }

    public Path getPath() { return new Path("users", getId()); }

    public List<ContactInfo> getContactInfo() { return contactInfo; }

    public record ContactInfo(ContactType type, String value) { }

    public record Path(String source, String name) {
        public String getLastPathComponent() { return name; }
    }
}
