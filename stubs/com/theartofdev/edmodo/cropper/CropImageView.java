// Stand-in for com.theartofdev.edmodo.cropper.CropImageView (Android-Image-Cropper, not on Maven
// Central). Only its Guidelines option exists here: the stand-in CropImageActivity crops without an
// interactive crop window, so there is no view to place in a layout.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    /** When the interactive cropper would draw its guidelines. */
    public enum Guidelines { OFF, ON_TOUCH, ON }

    private CropImageView() {
    }
}
