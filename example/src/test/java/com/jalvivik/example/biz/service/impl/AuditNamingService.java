package com.jalvivik.example.biz.service.impl;

import com.jalvivik.example.biz.service.NoteService;
import com.jalvivik.example.entity.Note;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A business service with one public method named against BizAuditAop's rule.
 */
@Service
public class AuditNamingService {

    @Autowired
    private NoteService noteService;

    public int compute() {
        return 1;
    }

    public int doCount() {
        return 2;
    }

    /**
     * Calls a base service method, which fails in the database.
     */
    public void saveTooLong() {
        Note note = new Note();
        note.setTitle("z".repeat(101));
        noteService.saveOrUpdate(note);
    }
}
