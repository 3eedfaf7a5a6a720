/*
 * Reply that adds nothing to LippServiceResponse and carries only the inherited fields.
 */
package com.ixvetro.lipp.core.server.response;

public class CloudHashtagLippServiceResponse extends LippServiceResponse {
}
