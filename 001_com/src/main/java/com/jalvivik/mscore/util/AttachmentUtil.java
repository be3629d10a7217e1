/*
 * Files uploaded content into attachment folders by suffix under the web root, and scales images
 * to given sizes. moveFile takes the upload's file and sorts its name with the isImage, isAudio,
 * isVideo and isDocument checks. It then builds a dated path with a random name, creates the
 * folders and moves the file there, returning the path relative to the web root. The four suffix
 * lists are static and filled once in static initializers, and each check lowercases the name's
 * suffix before looking it up.
 */
package com.jalvivik.mscore.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AttachmentUtil {

    /**
     * The formatter is immutable, so one instance serves every call; LocalDate.now() takes the
     * date from the default time zone.
     */
    static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Target is webRoot/attachment/<category>/<folderName>/<yyyyMMdd>/<uuid><suffix>. Returns null
     * when there is no upload, its file is gone or it cannot be moved. Otherwise returns the new
     * path with the webRoot prefix removed by FileUtil.removePrefix.
     */
    public static String moveFile(UploadFileUtil uploadFile, String folderName) {
        if (uploadFile == null) {
            return null;
        }
        File file = uploadFile.getFile();
        if (!file.exists()) {
            return null;
        }
        String webRoot = PathUtil.getWebRootPath();
        // A dashless UUID gives 32 hex characters, so the stored name keeps only the original
        // suffix.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        StringBuilder newFileName = new StringBuilder(webRoot)
                .append(File.separator)
                .append("attachment")
                .append(File.separator);

        // Checks run in this order and the first match wins; a name with no suffix or an unknown
        // one goes to "other". For example, "Cat.PNG" lowercases to ".png" and lands in images.
        if (isImage(file.getName())) {
            newFileName.append("images");
        } else if (isAudio(file.getName())) {
            newFileName.append("audio");
        } else if (isVideo(file.getName())) {
            newFileName.append("video");
        } else if (isDocument(file.getName())) {
            newFileName.append("document");
        } else {
            newFileName.append("other");
        }
        newFileName.append(File.separator)
                .append(folderName)
                .append(File.separator)
                .append(dateFormat.format(LocalDate.now()))
                .append(File.separator)
                .append(uuid)
                .append(FileUtil.getSuffix(file.getName()));

        File newfile = new File(newFileName.toString());
        // Creates the whole category/folder/date chain when it is missing, since the move needs an
        // existing parent directory.
        if (!newfile.getParentFile().exists()) {
            newfile.getParentFile().mkdirs();
        }
        try {
            // Moves across file systems too, where a plain rename fails.
            Files.move(file.toPath(), newfile.toPath());
        } catch (IOException e) {
            // Any move failure, including a target that already exists, is logged and reported to
            // the caller as null.
            log.error("moveFile error", e);
            return null;
        }
        // For example, webRoot/attachment/images/user/yyyyMMdd/<uuid>.png comes back with the
        // webRoot part cut off.
        return FileUtil.removePrefix(newfile.getAbsolutePath(), webRoot);
    }

    public boolean deleteFile(String filePath) {
        return FileUtil.delFile(filePath);
    }

    /**
     * 按 sizeArray 中的每组宽高缩放图片，gif 不处理
     */
    public static void compressImage(String filePath, int[][] sizeArray) {
        if (!isImage(filePath)) {
            return;
        }
        // GIF passes isImage but is left unscaled.
        if (".gif".equalsIgnoreCase(FileUtil.getSuffix(filePath))) {
            return;
        }
        // Each row gives a width then a height; an IOException for one size is logged and the loop
        // moves on, and an empty array does nothing.
        for (int i = 0; i < sizeArray.length; i++) {
            try {
                int[] size = sizeArray[i];
                ImageUtil.scale(filePath, size[0], size[1]);
            } catch (IOException e) {
                log.error("processThumbnail error", e);
            }
        }
    }

    /**
     * Entries are lowercase with a leading dot, the same form the checks compare against.
     */
    static List<String> imageSuffix = new ArrayList<>();

    static {
        imageSuffix.add(".jpg");
        imageSuffix.add(".jpeg");
        imageSuffix.add(".png");
        imageSuffix.add(".bmp");
        imageSuffix.add(".gif");
    }
    static List<String> audioSuffix = new ArrayList<>();

    static {
        audioSuffix.add(".wav");
        audioSuffix.add(".mp3");
        audioSuffix.add(".wma");
        audioSuffix.add(".ogg");
        audioSuffix.add(".ape");
        audioSuffix.add(".aac");
    }
    static List<String> videoSuffix = new ArrayList<>();

    static {
        videoSuffix.add(".rmvb");
        videoSuffix.add(".mkv");
        videoSuffix.add(".rm");
        videoSuffix.add(".avi");
        videoSuffix.add(".mp4");
        videoSuffix.add(".flv");
        videoSuffix.add(".3gp");
    }
    static List<String> documentSuffix = new ArrayList<>();

    static {
        documentSuffix.add(".txt");
        documentSuffix.add(".rtf");
        documentSuffix.add(".doc");
        documentSuffix.add(".xls");
        documentSuffix.add(".ppt");
        documentSuffix.add(".pdf");

    }

    /**
     * A null or blank suffix returns false, so names without an extension match no category.
     */
    public static boolean isImage(String path) {
        String suffix = FileUtil.getSuffix(path);
        if (StringUtils.isNotBlank(suffix)) {
            return imageSuffix.contains(suffix.toLowerCase());
        }
        return false;
    }

    public static boolean isAudio(String path) {
        String suffix = FileUtil.getSuffix(path);
        if (StringUtils.isNotBlank(suffix)) {
            return audioSuffix.contains(suffix.toLowerCase());
        }
        return false;
    }

    public static boolean isVideo(String path) {
        String suffix = FileUtil.getSuffix(path);
        if (StringUtils.isNotBlank(suffix)) {
            return videoSuffix.contains(suffix.toLowerCase());
        }
        return false;
    }

    public static boolean isDocument(String path) {
        String suffix = FileUtil.getSuffix(path);
        if (StringUtils.isNotBlank(suffix)) {
            return documentSuffix.contains(suffix.toLowerCase());
        }
        return false;
    }

    public static void main(String[] args) {
        System.out.println(FileUtil.getSuffix("xxx.jpg"));

    }
}
