/*
 * Contract for the JSON helper: serialization, access to the shared Gson instance, and typed
 * extraction of one named field from a JSON object string.
 */
package com.zalnelia.web.auth.helper.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public interface IAuthJsonHelper {
    public String toJson(Object src);

    public Gson getGson();

    String extractStringValueFromAFieldGson(String fieldName, String json);

    JsonObject extractObjectValueFromAFieldGson(String fieldName, String json);

    JsonArray extractArrayValueFromAFieldGson(String fieldName, String json);
}
