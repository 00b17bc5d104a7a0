/*
 * Base64 encoding and decoding of strings with Guava's BaseEncoding, turning text into bytes and
 * back with the platform default charset.
 */
package com.zalnelia.web.auth.helper.crypt;

import com.google.common.io.BaseEncoding;

public class AuthSimpleEncrypt implements IAuthSimpleEncrypt {

    @Override
    public String encode(String data) {
        return BaseEncoding.base64().encode(data.getBytes());
    }

    @Override
    public String decode(String data) {
        byte[] decodedString = BaseEncoding.base64().decode(data);
        return new String(decodedString);
    }
}
