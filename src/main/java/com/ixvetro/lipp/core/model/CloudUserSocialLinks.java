/*
 * Holds a user's Instagram, Snapchat and Twitter entries, which CloudUser.hasSocialLinks checks
 * for content.
 */
package com.ixvetro.lipp.core.model;

import java.io.Serializable;

public class CloudUserSocialLinks implements Serializable
{
    private static final long serialVersionUID = 9090018417899746238L;

    public String INSTAGRAM;

    public String SNAPCHAT;

    public String TWITTER;
}
