/*
 * Carries one captured frame: identifiers, material style, placement, a creation time, request,
 * fill and show timings, an image URL and the local file. All fields are final, so a record never
 * changes after construction.
 */
package com.github.ixlevia.monitor;

import java.io.File;

public class FrameRecord {

    public final String showId;
    public final String uploadTaskId;
    public final MaterialStyle style;
    public final String placementId;
    public final long createTime;
    public final long requestTimeMs;
    public final long fillTimeMs;
    public final long showTimeMs;
    public final String imageUrl;

    /** 当前记录的本地文件。 */
    public final File file;

    public FrameRecord(String showId,
                       String uploadTaskId,
                       MaterialStyle style,
                       String placementId,
                       long createTime,
                       long requestTimeMs,
                       long fillTimeMs,
                       long showTimeMs,
                       String imageUrl,
                       File file) {
        // Null ids, placement and URL are stored as empty strings, so readers need no null checks
        // on them; style and file are kept as passed and may be null.
        this.showId = showId == null ? "" : showId;
        this.uploadTaskId = uploadTaskId == null ? "" : uploadTaskId;
        this.style = style;
        this.placementId = placementId == null ? "" : placementId;
        this.createTime = createTime;
        this.requestTimeMs = requestTimeMs;
        this.fillTimeMs = fillTimeMs;
        this.showTimeMs = showTimeMs;
        this.imageUrl = imageUrl == null ? "" : imageUrl;
        this.file = file;
    }
}
