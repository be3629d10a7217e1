package com.jalvivik.mscore.util;

import java.io.File;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An uploaded file waiting to be moved into the attachment folders by AttachmentUtil.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class UploadFileUtil {

    private File file;
}
