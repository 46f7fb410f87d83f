package com.android.jacoustic.bean;

import java.io.Serializable;

/**
 * One image of the photo picker: its file path and whether it is checked.
 */
public class ChooseImageBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String Path;
    private boolean Checked;

    public String getPath() {
        return Path;
    }

    public void setPath(String path) {
        Path = path;
    }

    public boolean isChecked() {
        return Checked;
    }

    public void setChecked(boolean checked) {
        Checked = checked;
    }
}
