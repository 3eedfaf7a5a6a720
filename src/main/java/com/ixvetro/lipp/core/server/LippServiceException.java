/*
 * Checked exception carrying the Retrofit Response it was built from, so handlers can inspect it.
 */
package com.ixvetro.lipp.core.server;

import retrofit2.Response;

public class LippServiceException extends Exception {

	private static final long serialVersionUID = -8025989413935561578L;
	public Response response = null;

	public LippServiceException(Response response) {
		this.response = response;
	}

}
