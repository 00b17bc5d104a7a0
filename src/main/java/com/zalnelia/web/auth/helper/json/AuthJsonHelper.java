/*
 * Gson-backed JSON helper that serializes objects and pulls one top-level field out of a JSON
 * object string as text, an object or an array.
 */
package com.zalnelia.web.auth.helper.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AuthJsonHelper implements IAuthJsonHelper {
    /**
     * Null fields are written as JSON null instead of being left out.
     */
    private Gson gson = new GsonBuilder().serializeNulls().create();
    private JsonParser parser = new JsonParser();

    @Override
    public String toJson(Object src) {
        return gson.toJson(src);
    }

    @Override
    public Gson getGson() {
        return this.gson;
    }

    @Override
    public String extractStringValueFromAFieldGson(String fieldName, String json) {
        // Input must be a JSON object. A missing field makes get return null, so the next call
        // throws NullPointerException.
        JsonObject obj = parser.parse(json).getAsJsonObject();
        return obj.get(fieldName).getAsString();
    }

    @Override
    public JsonObject extractObjectValueFromAFieldGson(String fieldName, String json) {
        JsonObject obj = parser.parse(json).getAsJsonObject();
        return obj.get(fieldName).getAsJsonObject();
    }

    @Override
    public JsonArray extractArrayValueFromAFieldGson(String fieldName, String json) {
        JsonObject obj = parser.parse(json).getAsJsonObject();
        return obj.get(fieldName).getAsJsonArray();
    }
}
