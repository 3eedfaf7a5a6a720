/*
 * Reply whose result is a single CloudLippVideo, on top of the inherited fields.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudLippVideo;

public class CloudLippVideoLippServiceResponse extends LippServiceResponse {

    public CloudLippVideo result;
}
