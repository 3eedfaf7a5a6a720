/*
 * Reply whose results are a list of plain strings, plus the error.
 */
package com.ixvetro.lipp.core.server.response;

import java.util.ArrayList;

public class SearchPopularServiceResponse extends LippServiceResponse {

    public ArrayList<String> results;
}
