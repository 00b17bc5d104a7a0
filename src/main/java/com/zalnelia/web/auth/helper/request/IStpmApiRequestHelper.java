/*
 * Contract for reloading API definitions from a remote source.
 */
package com.zalnelia.web.auth.helper.request;

public interface IStpmApiRequestHelper {
    void reloadApi();
}
