/*
 * Adds a title check in front of saving a note, on top of the generic base service for NoteMapper.
 */
package com.jalvivik.example.biz.service.impl;

import com.jalvivik.example.biz.service.NoteService;
import com.jalvivik.example.entity.Note;
import com.jalvivik.example.mapper.NoteMapper;
import com.jalvivik.mscore.base.service.impl.JalvivikBaseServiceImpl;
import com.jalvivik.mscore.tx.Tx;

import org.springframework.stereotype.Service;

@Service
public class NoteServiceImpl extends JalvivikBaseServiceImpl<NoteMapper, Note> implements NoteService {

    @Override
    @Tx
    public Note saveWithUniqueTitle(Note note) {
        // Runs before save, so when it throws nothing has been saved yet.
        validateExists(note.getId(), "title", note.getTitle(), "标题已存在");
        save(note);
        return note;
    }
}
