/*
 * Plain holder pairing a user and id with an integer score.
 */
package com.ixvetro.lipp.core.model;

public class CloudScoredUser {
    public String id;
    public int score;
    public CloudUser user;
}
