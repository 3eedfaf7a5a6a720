/*
 * Reply with a results list of CloudLippVideo items and a Links value alongside.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudLippVideo;

import java.util.ArrayList;

public class CloudLippVideosLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudLippVideo> results;
    public Links links;
}
