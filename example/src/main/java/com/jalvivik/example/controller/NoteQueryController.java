/*
 * Mounts the simple base controller for notes under /query; CrudApiTest calls its get and
 * getByIds.
 */
package com.jalvivik.example.controller;

import com.jalvivik.example.biz.service.NoteService;
import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.base.controller.impl.JalvivikSimpleBaseController;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/query")
public class NoteQueryController extends JalvivikSimpleBaseController<NoteService, Note> {
}
