/*
 * Reply whose results list holds CloudChannelGroup items; it has no links field.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudChannelGroup;

import java.util.ArrayList;

public class CloudChannelGroupsLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudChannelGroup> results;
}
