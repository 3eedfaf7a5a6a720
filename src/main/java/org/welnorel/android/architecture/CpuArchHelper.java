/*
 * Classifies the device's CPU by prefix-matching its ABI strings against "x86" and "arm", taking
 * the first ABI that matches either one.
 */
package org.welnorel.android.architecture;

import android.os.Build;

public class CpuArchHelper {
    public static final CpuArch getCpuArch() {
        String[] abis = new String[]{Build.CPU_ABI};
        // From Lollipop on, the full preference-ordered ABI list replaces the single CPU_ABI
        // value.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        }

        for(String abi : abis) {
            if(abi.startsWith(getx86CpuAbi())) {
                return CpuArch.x86;
            }
            else if(abi.startsWith(getArmCpuAbi())) {
                return CpuArch.ARM;
            }
        }

        return CpuArch.NONE;
    }

    static String getx86CpuAbi() {
        return "x86";
    }

    static String getArmCpuAbi() {
        return "arm";
    }
}
