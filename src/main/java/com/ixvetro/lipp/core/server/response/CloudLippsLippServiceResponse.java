/*
 * Reply with a results list of CloudLipp items and a Links value.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudLipp;

import java.util.ArrayList;

public class CloudLippsLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudLipp> results;
    public Links links;
}
