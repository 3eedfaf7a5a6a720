/*
 * Describes a filter by a name, two int fields and an effect; Lipp keeps these per voice index.
 */
package com.ixvetro.lipp.core.model;

import com.qualavel.android.effect.BaseEffect;

import java.io.Serializable;

public class LippFilter implements Serializable
{
    private static final long serialVersionUID = -8422575913761498050L;

    public String name;

    public int resIdAnim;

    public int resIdImage;

    public BaseEffect effect;

    public LippFilter(String name, int resIdAnim, int resIdImage, BaseEffect effect)
    {
        this.name = name;
        this.resIdAnim = resIdAnim;
        this.resIdImage = resIdImage;
        this.effect = effect;
    }

    /**
     * Compares only names, so two filters with the same name but different effects are equal in
     * lists, sets and map lookups; hashCode matches this.
     */
    @Override
    public boolean equals(Object other)
    {
        boolean sameSame = false;
        if (other instanceof LippFilter)
        {
            LippFilter otherLippFilter = (LippFilter) other;
            sameSame = otherLippFilter.name.equals(this.name);
        }

        return sameSame;
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }
}
