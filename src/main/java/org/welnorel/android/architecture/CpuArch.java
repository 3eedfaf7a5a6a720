/*
 * Processor families that a device's ABI strings are sorted into.
 */
package org.welnorel.android.architecture;

public enum CpuArch {
    x86,
    ARM,
    NONE
}
