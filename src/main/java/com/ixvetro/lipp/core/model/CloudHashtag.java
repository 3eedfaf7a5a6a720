/*
 * Serializable holder for a hashtag's id and label, with no database mapping.
 */
package com.ixvetro.lipp.core.model;

import java.io.Serializable;

public class CloudHashtag implements Serializable {
    private static final long serialVersionUID = 6277422618276155673L;

    public String id;
    public String label;
}
