/*
 * Integration tests against beans the mscore library contributes. They cover HashExpireScanner
 * deleting single Redis hash fields once their watch time passes, AttachmentUtil moving uploads
 * under the configured root and writing scaled copies, and the setup of the async executor, event
 * multicaster, RestTemplate and midnight cron task. The upload test points the shared file root at
 * a temporary folder and restores it in finally, so later tests keep the configured path.
 */
package com.jalvivik.example;

import com.jalvivik.mscore.config.prop.JalvivikFileProperties;
import com.jalvivik.mscore.context.SpringContextUtil;
import com.jalvivik.mscore.event.CustomAsyncApplicationEventMulticaster;
import com.jalvivik.mscore.quartz.MidnightTask;
import com.jalvivik.mscore.redis.HashExpireScanner;
import com.jalvivik.mscore.util.AttachmentUtil;
import com.jalvivik.mscore.util.UploadFileUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Redis hash-field expiry, attachments, and the shared beans.
 */
@ExtendWith(OutputCaptureExtension.class)
class SharedBeansTest extends ExampleTestSupport {

    @Autowired
    private StringRedisTemplate redis;

    @Autowired
    private ApplicationContext context;

    @Test
    void watchedHashFieldsDeletedOnceExpired() throws Exception {
        String key = "mscore:test:hash-expire";
        // A watched key that is no hash makes its scan fail; the scanner goes on with the others.
        String notHash = "mscore:test:not-a-hash";
        redis.opsForValue().set(notHash, "x");
        // This watch is already due, so the scanner meets the bad key at once.
        HashExpireScanner.watch(notHash, "f", System.currentTimeMillis());
        redis.opsForHash().put(key, "old", "1");
        redis.opsForHash().put(key, "kept", "2");
        // The old field expires after 1.5 s and the kept field after ten minutes. The map form of
        // watch sets several fields in one call.
        HashExpireScanner.watch(key, "old", System.currentTimeMillis() + 1500);
        HashExpireScanner.watch(key, Collections.singletonMap("kept", System.currentTimeMillis() + 600000));
        // Polls up to 50 times at 100 ms, about 5 s in all, which leaves the scanner time past the
        // 1.5 s expiry. The loop stops early once the field is gone.
        for (int i = 0; i < 50 && redis.opsForHash().hasKey(key, "old"); i++) {
            Thread.sleep(100);
        }
        assertThat(redis.opsForHash().hasKey(key, "old")).isFalse();
        assertThat(redis.opsForHash().hasKey(key, "kept")).isTrue();
        // The test removes its own keys, since they live in the shared Redis.
        redis.delete(Arrays.asList(key, notHash));
    }

    @Test
    void uploadsMovedIntoDatedFoldersAndImagesScaled(@TempDir Path root) throws Exception {
        JalvivikFileProperties files = SpringContextUtil.getBean(JalvivikFileProperties.class);
        String rootBefore = files.getServerAbsoluteRootPath();
        files.setServerAbsoluteRootPath(root.toString());
        try {
            File upload = Files.createTempFile(root, "upload", ".png").toFile();
            ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", upload);
            // The moved path is expected to be /attachment/images/<folder>/<eight digits>/<32 hex
            // characters>.png under the root, with the original upload gone.
            String moved = AttachmentUtil.moveFile(new UploadFileUtil(upload), "notes");
            assertThat(moved).matches("/attachment/images/notes/\\d{8}/[0-9a-f]{32}\\.png");
            File image = new File(root.toString() + moved);
            assertThat(image).exists();
            assertThat(upload).doesNotExist();

            // Each {width, height} pair writes a sibling file with _WxH before the suffix. Here
            // {10, 5} writes _10x5.png, and the original stays 40 pixels wide.
            AttachmentUtil.compressImage(image.getPath(), new int[][]{{10, 5}});
            assertThat(ImageIO.read(new File(image.getPath().replace(".png", "_10x5.png"))).getWidth()).isEqualTo(10);
            assertThat(ImageIO.read(image).getWidth()).isEqualTo(40);
            assertThat(new AttachmentUtil().deleteFile(image.getPath())).isTrue();

            // An upload on another file system (tmpfs) is moved too, into the audio folder.
            File song = Files.createTempFile(Paths.get("/dev/shm"), "song", ".aac").toFile();
            assertThat(AttachmentUtil.isAudio(song.getName())).isTrue();
            String movedSong = AttachmentUtil.moveFile(new UploadFileUtil(song), "notes");
            assertThat(movedSong).startsWith("/attachment/audio/notes/").endsWith(".aac");
            assertThat(new File(root.toString() + movedSong)).exists();
            assertThat(song).doesNotExist();

            // A file without a suffix goes to the other folder, and a null upload returns null
            // instead of throwing.
            File notes = Files.write(root.resolve("README"), "x".getBytes(StandardCharsets.UTF_8)).toFile();
            assertThat(AttachmentUtil.moveFile(new UploadFileUtil(notes), "notes")).startsWith("/attachment/other/notes/");
            assertThat(AttachmentUtil.moveFile(null, "notes")).isNull();
        } finally {
            files.setServerAbsoluteRootPath(rootBefore);
        }
    }

    @Test
    void sharedBeans(CapturedOutput output) {
        // The core size 10, maximum 20 and queue capacity 20 are the values the configuration is
        // expected to give. On an idle executor the queue's remaining capacity equals its
        // capacity.
        ThreadPoolTaskExecutor executor = context.getBean("asyncTaskExecutor", ThreadPoolTaskExecutor.class);
        assertThat(executor.getCorePoolSize()).isEqualTo(10);
        assertThat(executor.getMaxPoolSize()).isEqualTo(20);
        assertThat(executor.getThreadPoolExecutor().getQueue().remainingCapacity()).isEqualTo(20);
        Object multicaster = context.getBean(AbstractApplicationContext.APPLICATION_EVENT_MULTICASTER_BEAN_NAME);
        // The context is expected to keep a multicaster other than the library's async one.
        assertThat(multicaster).isNotInstanceOf(CustomAsyncApplicationEventMulticaster.class);

        // The converter at index 1 is taken to be the String converter, and it must default to
        // UTF-8.
        StringHttpMessageConverter text = (StringHttpMessageConverter) context.getBean(RestTemplate.class).getMessageConverters().get(1);
        assertThat(text.getDefaultCharset()).isEqualTo(StandardCharsets.UTF_8);

        // Calling the task directly checks its log line without waiting for midnight. The
        // expression 0 0 0 * * ? fires at second 0, minute 0, hour 0 each day.
        context.getBean(MidnightTask.class).reportCurrentTime();
        assertThat(output).contains("MidnightTask定时任务开始执行完成");
        assertThat(context.getBean(ScheduledTaskHolder.class).getScheduledTasks()).anySatisfy(task -> {
            assertThat(task).hasToString(MidnightTask.class.getName() + ".reportCurrentTime");
            assertThat(task.getTask()).isInstanceOf(CronTask.class);
            assertThat(((CronTask) task.getTask()).getExpression()).isEqualTo("0 0 0 * * ?");
        });
    }
}
