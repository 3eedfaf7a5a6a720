/*
 * Reply whose result is a single CloudCategory, on top of the inherited fields.
 */
package com.ixvetro.lipp.core.server.response;

import com.ixvetro.lipp.core.model.CloudCategory;

public class CloudCategoryLippServiceResponse extends LippServiceResponse {

    public CloudCategory result;
}
