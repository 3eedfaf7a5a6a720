/*
 * Reply that adds no field, so only the base error is read.
 */
package com.ixvetro.lipp.core.server.response;

public class MessageLippServiceResponse extends LippServiceResponse {
}
