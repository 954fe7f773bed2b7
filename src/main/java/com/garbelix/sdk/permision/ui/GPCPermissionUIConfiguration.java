/*
 * A plain mutable holder that the permission flows read. It has two switches, four sets of dialog
 * texts and two custom UI objects. Setters store what they get without checks. A getter returns
 * null for any dialog info or custom UI that was never set, so a flow that needs one depends on
 * the game having set it first.
 */
package com.garbelix.sdk.permision.ui;

/**
 * How the permission flows talk to the player: the SDK's dialogs with the texts given here
 * (default UI), or the game's own UI. By default the SDK's dialogs are used, and the notification
 * flow offers the settings page after a denial with "don't ask again".
 */
public class GPCPermissionUIConfiguration {

    /**
     * True until setDefaultUI(false). Per the class doc, false means the game's own UI is used, so
     * the matching custom UI object has to be set as well.
     */
    private boolean defaultUI = true;
    /**
     * Off means the notification flow skips the step that offers the settings page after a "don't
     * ask again" denial.
     */
    private boolean noAskedNotificationUIEnable = true;
    /**
     * Texts for the SDK dialog shown before the system asks for the media permission; null until
     * set.
     */
    private GPCPermissionDialogInfo mediaRequestDialog;
    /**
     * Texts for the SDK dialog shown after a media denial with "don't ask again"; its positive
     * choice leads to the settings page.
     */
    private GPCPermissionDialogInfo mediaNoAskedDialog;
    private GPCPermissionDialogInfo notificationRequestDialog;
    private GPCPermissionDialogInfo notificationNoAskedDialog;
    /**
     * Stands in for both media dialogs when defaultUI is false; it gets an operation listener to
     * report the player's choice.
     */
    private GPCPermissionCustomMediaUI permissionCustomMediaUI;
    /**
     * Stands in for both notification dialogs when defaultUI is false; null until set.
     */
    private GPCPermissionCustomNotificationUI permissionCustomNotificationUI;

    public boolean isDefaultUI() {
        return defaultUI;
    }

    public void setDefaultUI(boolean defaultUI) {
        this.defaultUI = defaultUI;
    }

    public boolean isNoAskedNotificationUIEnable() {
        return noAskedNotificationUIEnable;
    }

    public void setNoAskedNotificationUIEnable(boolean noAskedNotificationUIEnable) {
        this.noAskedNotificationUIEnable = noAskedNotificationUIEnable;
    }

    public GPCPermissionDialogInfo getMediaRequestDialog() {
        return mediaRequestDialog;
    }

    public void setMediaRequestDialog(GPCPermissionDialogInfo mediaRequestDialog) {
        this.mediaRequestDialog = mediaRequestDialog;
    }

    public GPCPermissionDialogInfo getMediaNoAskedDialog() {
        return mediaNoAskedDialog;
    }

    public void setMediaNoAskedDialog(GPCPermissionDialogInfo mediaNoAskedDialog) {
        this.mediaNoAskedDialog = mediaNoAskedDialog;
    }

    public GPCPermissionDialogInfo getNotificationRequestDialog() {
        return notificationRequestDialog;
    }

    public void setNotificationRequestDialog(GPCPermissionDialogInfo notificationRequestDialog) {
        this.notificationRequestDialog = notificationRequestDialog;
    }

    public GPCPermissionDialogInfo getNotificationNoAskedDialog() {
        return notificationNoAskedDialog;
    }

    public void setNotificationNoAskedDialog(GPCPermissionDialogInfo notificationNoAskedDialog) {
        this.notificationNoAskedDialog = notificationNoAskedDialog;
    }

    public GPCPermissionCustomMediaUI getPermissionCustomMediaUI() {
        return permissionCustomMediaUI;
    }

    public void setPermissionCustomMediaUI(GPCPermissionCustomMediaUI permissionCustomMediaUI) {
        this.permissionCustomMediaUI = permissionCustomMediaUI;
    }

    public GPCPermissionCustomNotificationUI getPermissionCustomNotificationUI() {
        return permissionCustomNotificationUI;
    }

    public void setPermissionCustomNotificationUI(GPCPermissionCustomNotificationUI permissionCustomNotificationUI) {
        this.permissionCustomNotificationUI = permissionCustomNotificationUI;
    }
}
