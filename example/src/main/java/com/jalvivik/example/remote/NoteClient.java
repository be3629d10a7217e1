package com.jalvivik.example.remote;

import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.base.controller.JalvivikBaseApi;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * The note API called as a remote service; example.note-service-url points at this example.
 */
@FeignClient(name = "note-service", url = "${example.note-service-url}", path = "/note")
public interface NoteClient extends JalvivikBaseApi<Note> {

    @PostMapping("/loop")
    String loop();
}
