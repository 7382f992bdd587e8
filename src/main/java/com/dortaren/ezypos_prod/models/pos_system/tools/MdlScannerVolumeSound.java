/*
 * Holds a fixed left and right volume pair, set once in the constructor and exposed only through
 * getters.
 */
package com.dortaren.ezypos_prod.models.pos_system.tools;

public class MdlScannerVolumeSound {
    private float leftVol;
    private float rightVol;

    public MdlScannerVolumeSound(float leftVol, float rightVol) {
        this.leftVol = leftVol;
        this.rightVol = rightVol;
    }

    public float getLeftVol() {
        return leftVol;
    }

    public float getRightVol() {
        return rightVol;
    }
}
