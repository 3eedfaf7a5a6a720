/*
 * Reply with a results list of CloudScoredUser items and a Links value alongside.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudScoredUser;

import java.util.ArrayList;

public class CloudScoredUsersLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudScoredUser> results;
    public Links links;
}
