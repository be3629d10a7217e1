/*
 * Forwards get and create to the note API over HTTP through NoteClient and returns the Note the
 * remote side answers with, so these calls pass through the Feign layer instead of calling the
 * service directly.
 */
package com.jalvivik.example.controller;

import com.jalvivik.example.entity.Note;
import com.jalvivik.example.remote.NoteClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Reaches the note API through the Feign client, as another service would.
 */
@RestController
@RequestMapping("/remote")
public class RemoteController {

    @Autowired
    private NoteClient noteClient;

    @PostMapping("/get")
    public Note get(@RequestParam("id") Long id) {
        // The id travels as a request parameter to the remote get.
        return noteClient.get(id);
    }

    @PostMapping("/create")
    public Note create(@RequestBody Note note) {
        return noteClient.create(note);
    }
}
