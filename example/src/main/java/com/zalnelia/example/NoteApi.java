/*
 * Declares the note module's calls for the @StpmApi proxy named "noteApi": each method carries its
 * API code, and @ApiPathParam, @ApiParam, @ApiHeaderParam and @ApiRequestBody mark what each
 * argument feeds.
 */
package com.zalnelia.example;

import com.zalnelia.web.auth.api.Api;
import com.zalnelia.web.auth.api.ApiHeader;
import com.zalnelia.web.auth.api.ApiHeaderParam;
import com.zalnelia.web.auth.api.ApiParam;
import com.zalnelia.web.auth.api.ApiPathParam;
import com.zalnelia.web.auth.api.ApiRequestBody;
import com.zalnelia.web.auth.api.StpmApi;

import java.util.Map;

/**
 * A module API registered on the sign-in server under the codes NOTE_GET and NOTE_ADD
 */
@StpmApi(name = "noteApi")
public interface NoteApi {
    @Api(code = "NOTE_GET", method = "get")
    Map<String, Object> get(@ApiPathParam("id") String id, @ApiParam("lang") String lang,
                            @ApiHeaderParam("X-Trace") String trace);

    /**
     * When this call reaches moduleAdd, that method copies the fixed X-Source header into its
     * reply under "source".
     */
    @Api(code = "NOTE_ADD")
    @ApiHeader(header = "X-Source", headerValue = "example")
    Map<String, Object> add(@ApiRequestBody Map<String, Object> note);
}
