/*
 * Reply carrying one page of cloud users, plus the link to the next page.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudUser;

import java.util.ArrayList;

public class CloudUsersLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudUser> results;
    public Links links;
}
