/*
 * Contract for reversible string encoding, with paired encode and decode.
 */
package com.zalnelia.web.auth.helper.crypt;

public interface IAuthSimpleEncrypt {
    String encode(String data);
    String decode(String data);
}
