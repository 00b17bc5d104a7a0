/*
 * ArrayList of registered FeatureLocal descriptors, autowired by the controller and the aspect.
 */
package com.zalnelia.web.auth.feature;

import java.util.ArrayList;

public class FeatureLocalList extends ArrayList<FeatureLocal> {
}
