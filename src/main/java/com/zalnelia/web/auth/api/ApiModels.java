/*
 * Map from api code to model, consulted by each proxied call.
 */
package com.zalnelia.web.auth.api;

import java.util.HashMap;

public class ApiModels extends HashMap<String,ApiModel> {
}
