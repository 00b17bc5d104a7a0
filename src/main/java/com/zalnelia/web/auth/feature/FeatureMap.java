/*
 * HashMap from string keys to FeatureLocal descriptors, adding no behaviour.
 */
package com.zalnelia.web.auth.feature;

import java.util.HashMap;

public class FeatureMap extends HashMap<String, FeatureLocal> {
}
