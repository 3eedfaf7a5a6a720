/*
 * Reply whose result object holds one integer rank and score.
 */
package com.ixvetro.lipp.core.server.response;

public class RankLippServiceResponse extends LippServiceResponse {

    public Rank result;

    public static class Rank {
        public int rank;
        public int score;
    }
}
