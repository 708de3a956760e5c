// Stand-in for the gateway host: a secret as a config holds it; "Embedded" carries the encrypted value itself.
package com.garvozo.ignition.gateway.secrets;

import com.garvozo.ignition.common.gson.JsonElement;

public record SecretConfig(String type, JsonElement data) {
    public static SecretConfig embedded(JsonElement encrypted) { return new SecretConfig("Embedded", encrypted); }
}
