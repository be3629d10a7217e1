package com.jalvivik.example.biz.service;

import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.base.service.JalvivikBaseService;

public interface NoteService extends JalvivikBaseService<Note> {

    /**
     * Saves a note whose title no other live note of the tenant has.
     */
    Note saveWithUniqueTitle(Note note);
}
