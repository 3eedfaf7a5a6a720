/*
 * Reply whose result holds one page of CloudLipp items plus a next value, kept as a plain string.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudLipp;

import java.util.ArrayList;

public class CloudChannelFeedLippServiceResponse extends LippServiceResponse {

    public Feed result;

    public static class Feed {
        public ArrayList<CloudLipp> list;
        public String next;
    }
}
