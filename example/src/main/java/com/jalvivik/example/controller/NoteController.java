/*
 * Exposes the note REST API: the inherited base controller operations for NoteService, plus a
 * login that issues and stores a token, a publish that saves with a title check, and a loop that
 * calls this service back through Feign.
 */
package com.jalvivik.example.controller;

import com.jalvivik.example.biz.service.NoteService;
import com.jalvivik.example.entity.Note;
import com.jalvivik.example.remote.NoteClient;
import com.jalvivik.mscore.base.controller.impl.JalvivikBaseController;
import com.jalvivik.mscore.filter.checker.TokenCheckerService;
import com.jalvivik.mscore.token.TokenParser;
import com.jalvivik.mscore.token.TokenResponse;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/note")
public class NoteController extends JalvivikBaseController<NoteService, Note> {

    /**
     * Passed both to token creation and to saveTokenToRedis, so the stored token is filed under
     * the same application it was issued for.
     */
    public static final Long APPLICATION_ID = 1L;

    @Autowired
    private TokenCheckerService tokenCheckerService;

    @Autowired
    private NoteClient noteClient;

    /**
     * Issues a token for the account and records it as the account's latest login.
     */
    @PostMapping("/login")
    public TokenResponse login(@RequestParam("orgAccountId") Long orgAccountId, @RequestParam("accountId") Long accountId,
                               @RequestParam("name") String name) {
        // The token is built first and then stored, so the stored value is exactly the one
        // returned to the caller.
        TokenResponse token = TokenParser.getToken(orgAccountId, accountId, name, null, APPLICATION_ID);
        tokenCheckerService.saveTokenToRedis(APPLICATION_ID, accountId, token);
        return token;
    }

    @PostMapping("/publish")
    public Note publish(@Valid @RequestBody Note note) {
        return baseService.saveWithUniqueTitle(note);
    }

    /**
     * Calls itself through Feign: the second hop is refused as a service loop.
     */
    @PostMapping("/loop")
    public String loop() {
        // Returns whatever the remote /note/loop answers; by configuration the remote is this same
        // controller.
        return noteClient.loop();
    }
}
