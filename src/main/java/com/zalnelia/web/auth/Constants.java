/*
 * Shared defaults: ProtectType as the dependency class and "<default>" as the alias.
 */
package com.zalnelia.web.auth;

import com.zalnelia.web.auth.feature.ProtectType;

public class Constants {
    public static final Class DEFAULT_DEPENDENCY_CLASS = ProtectType.class;
    public static final String DEFAULT_DEPENDENCY_ALIAS = "<default>";
}
