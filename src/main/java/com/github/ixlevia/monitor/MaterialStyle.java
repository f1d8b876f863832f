/*
 * Five fixed styles, each with a lowercase folder name. Tests expect banner frames under
 * material_monitor/banner inside the app's external pictures directory.
 */
package com.github.ixlevia.monitor;

/**
 * 广告素材样式；每个样式在本地存储下有自己的目录，文件名以目录名开头。
 * SQLite 按 {@link #name()} 存储，读取时用 {@link #valueOf(String)}。
 */
public enum MaterialStyle {
    BANNER("banner"),
    INTERSTITIAL("interstitial"),
    REWARDED_VIDEO("rewarded_video"),
    NATIVE("native"),
    SPLASH("splash");

    private final String folderName;

    MaterialStyle(String folderName) {
        this.folderName = folderName;
    }

    public String getFolderName() {
        return folderName;
    }
}
