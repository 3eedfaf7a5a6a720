package com.ixvetro.lipp.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setting: lets ViewAnimator / ViewFlipper run Android's own code. Robolectric's default shadow
 * keeps its own displayed index, which does not wrap as Android's does when a child is added.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimatorShadow extends ShadowViewGroup {
}
