/*
 * Reply with a results list of CloudHashtag items and a Links value alongside.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudHashtag;

import java.util.ArrayList;

public class CloudHashtagsLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudHashtag> results;
    public Links links;
}
