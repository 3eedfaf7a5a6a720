/*
 * Reply whose result pairs a LippUser with a token string, on top of the LippServiceResponse
 * fields.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.LippUser;

public class AuthLippServiceResponse extends LippServiceResponse {

    public Auth result;

    public static class Auth {
        public LippUser user;
        public String token;
    }
}
