/*
 * Reply whose result is a single CloudLipp, on top of the inherited fields.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudLipp;

public class CloudLippLippServiceResponse extends LippServiceResponse {

    public CloudLipp result;
}
