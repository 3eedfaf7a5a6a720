/*
 * Reply with a results list of CloudCategory items and a Links value alongside.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudCategory;

import java.util.ArrayList;

public class CloudCategoriesLippServiceResponse extends LippServiceResponse {

    public ArrayList<CloudCategory> results;
    public Links links;
}
