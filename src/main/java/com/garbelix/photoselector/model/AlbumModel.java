package com.garbelix.photoselector.model;

/**
 * An album of the picker: its name, how many media it holds, its cover and whether it is the one
 * shown. Albums are listed by order, highest first.
 */
public class AlbumModel {

    /**
     * A count starts at the value given and only grows through increaseCount.
     */
    private String name;
    private int count;
    private PhotoModel photoModel;
    private boolean check;
    /**
     * The order defaults to 0. Higher values are listed first.
     */
    private int order;

    public AlbumModel(String name, int count, PhotoModel photoModel, boolean check) {
        this.name = name;
        this.count = count;
        this.photoModel = photoModel;
        this.check = check;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public void increaseCount() {
        count++;
    }

    public PhotoModel getPhotoModel() {
        return photoModel;
    }

    public void setPhotoModel(PhotoModel photoModel) {
        this.photoModel = photoModel;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }
}
