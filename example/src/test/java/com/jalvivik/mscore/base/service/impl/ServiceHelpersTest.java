/*
 * Sits in JalvivikBaseServiceImpl's package, which gives it access to that class's protected and
 * package-private helpers. It calls them on NoteServiceImpl with a login bound to the request
 * context.
 */
package com.jalvivik.mscore.base.service.impl;

import com.jalvivik.example.ExampleTestSupport;
import com.jalvivik.example.biz.service.impl.NoteServiceImpl;
import com.jalvivik.example.entity.Note;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.page.Pageable;
import com.jalvivik.mscore.util.IdUtil;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The service helpers of JalvivikBaseServiceImpl, called as a subclass calls them.
 */
class ServiceHelpersTest extends ExampleTestSupport {

    @Autowired
    private NoteServiceImpl service;

    private static Note note(String title, String content) {
        Note note = new Note();
        note.setTitle(title);
        note.setContent(content);
        return note;
    }

    @Test
    void validateExistsChecksLiveRowsByOneOrSeveralFields() {
        bindContext(login(2, 201));
        Note note = note("helper-a", "x");
        service.save(note);
        // validateExists throws a BizException carrying the given message when a row matches.
        // Passing that row's own id leaves it out, and the two-field form needs every field to
        // match. After removeById the row no longer counts.
        assertThatThrownBy(() -> service.validateExists(null, "title", "helper-a", "重复")).isInstanceOf(BizException.class).hasMessage("重复");
        service.validateExists(note.getId(), "title", "helper-a", "重复");
        assertThatThrownBy(() -> service.validateExists(null, Arrays.asList("title", "content"), Arrays.asList("helper-a", "x"), "重复2"))
                .hasMessage("重复2");
        service.validateExists(null, Arrays.asList("title", "content"), Arrays.asList("helper-a", "y"), "重复2");
        service.removeById(note.getId());
        service.validateExists(null, "title", "helper-a", "重复");
    }

    @Test
    void pageBatchMapAndNoContextHelpers() {
        bindContext(login(2, 202));
        Pageable pageable = new Pageable();
        pageable.setPageNumber(2);
        pageable.setPageSize(3);
        // pageNumber and pageSize pass into the page's current and size unchanged.
        assertThat(service.getPage(pageable).getCurrent()).isEqualTo(2);
        assertThat(service.getPage(pageable).getSize()).isEqualTo(3);

        Note stamped = note("batch-1", "map");
        Note plain = note("batch-2", "map");
        // plain gets its id up front so getById can read it back after the unstamped save.
        plain.setId(IdUtil.getInstance().nextId());
        assertThat(service.saveBatchEntities(Collections.singletonList(stamped), true)).isTrue();
        assertThat(service.saveBatchEntities(Collections.singletonList(plain), false)).isTrue();
        // true stamps createBy with the bound account, 202; false leaves it null.
        assertThat(service.getById(stamped.getId()).getCreateBy()).isEqualTo(202L);
        assertThat(service.getById(plain.getId()).getCreateBy()).isNull();

        Note quiet = note("quiet", null);
        // With false, save and updateById still write the content but set neither createBy nor
        // updateBy.
        service.save(quiet, false);
        quiet.setContent("changed");
        service.updateById(quiet, false);
        Note stored = service.getById(quiet.getId());
        assertThat(stored.getCreateBy()).isNull();
        assertThat(stored.getUpdateBy()).isNull();
        assertThat(stored.getContent()).isEqualTo("changed");

        // The first removeByMap deletes both rows with content map. Repeating it, with nothing
        // left to match, throws a BizException instead of returning false.
        assertThat(service.removeByMap(Collections.singletonMap("content", "map"))).isTrue();
        assertThat(service.getById(stamped.getId())).isNull();
        assertThatThrownBy(() -> service.removeByMap(Collections.singletonMap("content", "map"))).isInstanceOf(BizException.class);
    }
}
