/*
 * Reply whose result is a single CloudUser, on top of the inherited fields.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudUser;

public class CloudUserLippServiceResponse extends LippServiceResponse {

    public CloudUser result;
}
