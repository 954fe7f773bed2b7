package com.garbelix.operations.permision;

/**
 * Which media the app asks to read.
 */
public enum GPCMediaPermissionType {
    /**
     * From Android 13, ONLY_IMAGE leaves out the video permission. Before that, both ask for the
     * one storage read permission.
     */
    IMAGE_AND_VIDEO, ONLY_IMAGE
}
