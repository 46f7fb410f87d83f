/*
 * Holds one folder's images for the image chooser: the folder's short name, the path of one image
 * to show for it, and every image as a ChooseImageBean. ImageLoadTask sets all three when it first
 * meets the folder and appends to Images afterwards.
 */
package com.android.jacoustic.bean;

import java.io.Serializable;
import java.util.List;

/**
 * The images of one folder on the device, as ImageLoadTask finds them.
 */
public class ImageGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String DirName;
    /**
     * The first image met for the folder; with ImageLoadTask's order by date descending, the
     * folder's newest image.
     */
    private String FirstImgPath;
    private List<ChooseImageBean> Images;

    public String getDirName() {
        return DirName;
    }

    public void setDirName(String dirName) {
        DirName = dirName;
    }

    public String getFirstImgPath() {
        return FirstImgPath;
    }

    public void setFirstImgPath(String firstImgPath) {
        FirstImgPath = firstImgPath;
    }

    public List<ChooseImageBean> getImages() {
        return Images;
    }

    public void setImages(List<ChooseImageBean> images) {
        Images = images;
    }
}
