// Stand-in for the gateway host: a Gson serializer and deserializer in one.
package com.garvozo.ignition.common.util;

import com.garvozo.ignition.common.gson.JsonDeserializer;
import com.garvozo.ignition.common.gson.JsonSerializer;

public abstract class JsonHandler<T> implements JsonSerializer<T>, JsonDeserializer<T> { }
