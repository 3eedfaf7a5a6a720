package com.ixvetro.lipp.core.server.response;

import com.google.gson.Gson;
import com.ixvetro.lipp.core.server.LippServiceException;

import java.util.List;

import retrofit2.Response;

/**
 * Base of every reply of the Lipp service: an error is sent as {"error":{"code":..,"message":..}}.
 */
public class LippServiceResponse {

    public ServiceError error;

    public static class ServiceError {
        public String code;
        public String message;
    }

    /**
     * Paging links of a list reply; next is the url of the following page, null or empty on the last one.
     */
    public static class Links {
        public String next;

        public static boolean hasNext(Links links) {
            return links != null && links.next != null && !links.next.isEmpty();
        }

        public static boolean hasNext(List<?> results, Links links) {
            return results != null && !results.isEmpty() && hasNext(links);
        }
    }

    public static Response getResponseFromException(Exception e) {
        Response response = null;
        if (e instanceof LippServiceException) {
            response = ((LippServiceException) e).response;
        }
        return response;
    }

    public static boolean isHTTPStatus(Exception e, int status) {
        Response response = getResponseFromException(e);
        return response != null && response.code() == status;
    }

    /**
     * Reads the error reply carried by the body of a failed response, null if there is none.
     */
    public static LippServiceResponse getLippServiceResponseFromResponse(Response response) {
        LippServiceResponse lippServiceResponse = null;
        try {
            if (response.errorBody() != null) {
                lippServiceResponse = new Gson().fromJson(response.errorBody().charStream(), LippServiceResponse.class);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lippServiceResponse;
    }
}
