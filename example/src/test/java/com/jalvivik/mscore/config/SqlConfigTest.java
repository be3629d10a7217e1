/*
 * Checks the MyBatis-Plus setup on the example's H2 database, starting with the tenant condition,
 * taken from an HTTP call's token or from the tenant bound to the request context. It also covers
 * tables excluded from that condition and refusal of update and delete without a WHERE clause. The
 * page size cap, the optimistic lock and the GBase dialect's paging are checked too. Each test
 * logs in under its own tenant, 11 to 15.
 */
package com.jalvivik.mscore.config;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.jalvivik.example.ExampleTestSupport;
import com.jalvivik.example.biz.service.NoteService;
import com.jalvivik.example.entity.Note;
import com.jalvivik.example.mapper.FullTableMapper;
import com.jalvivik.example.mapper.NoteMapper;
import com.jalvivik.mscore.context.RequestContextHolder;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * The tenant SQL configuration on the example's H2 database, and GBase paging.
 */
@ExtendWith(OutputCaptureExtension.class)
class SqlConfigTest extends ExampleTestSupport {

    @Autowired
    private NoteService service;

    @Autowired
    private NoteMapper noteMapper;

    @Autowired
    private FullTableMapper fullTableMapper;

    @Autowired
    private JdbcTemplate jdbc;

    private static Note note(String title) {
        Note note = new Note();
        note.setTitle(title);
        return note;
    }

    @Test
    void tenantConditionFromTokenOrBoundTenant() {
        String tenant11 = login(11, 1101);
        String tenant12 = login(12, 1201);
        String id = post("/note/create", tenant11, Collections.singletonMap("title", "tenant-11")).getJSONObject("data").getString("id");
        // Read through JdbcTemplate, outside MyBatis, so the stored org_account_id is seen without
        // a tenant condition: the row created with tenant 11's token holds 11.
        assertThat(jdbc.queryForObject("SELECT org_account_id FROM note WHERE id_ = ?", Long.class, Long.parseLong(id))).isEqualTo(11L);
        assertThat(post("/note/get?id=" + id, tenant12, null).get("data")).isNull();
        assertThat(post("/note/get?id=" + id, tenant11, null).get("data")).isNotNull();

        bindContext(tenant12);
        QueryWrapper<Note> byTitle = new QueryWrapper<Note>().eq("title", "tenant-11");
        // With tenant 12 bound, the count finds nothing, while this selectList is asserted to
        // return the tenant-11 row.
        assertThat(noteMapper.selectCount(byTitle)).isZero();
        assertThat(noteMapper.selectList(byTitle)).hasSize(1);
        RequestContextHolder.bind(11L);
        assertThat(service.getById(Long.parseLong(id))).isNotNull();
    }

    @Test
    void excludedTablesGetNoTenantCondition() {
        JalvivikSqlProperties properties = new JalvivikSqlProperties();
        properties.setExcludeTenantTable(Collections.singletonList("dict"));
        // doTableFilter true means the table gets no tenant condition. With a null set nothing is
        // excluded and no exception is thrown.
        JalvivikTenantHandler handler = new JalvivikTenantHandler(properties.getExcludeTenantTableSet());
        assertThat(handler.doTableFilter("dict")).isTrue();
        assertThat(handler.doTableFilter("note")).isFalse();
        assertThat(new JalvivikTenantHandler(null).doTableFilter("dict")).isFalse();
    }

    @Test
    void fullTableWritesBlockedAndPageSizeCapped() {
        bindContext(login(13, 1301));
        service.save(note("block-13"));
        // Both statements lack a WHERE clause and are refused, so the one saved row is still there
        // afterwards.
        assertThatThrownBy(() -> fullTableMapper.updateAll("x")).hasMessageContaining("Prohibition of table update operation");
        assertThatThrownBy(() -> fullTableMapper.deleteAll()).hasMessageContaining("Prohibition of full table deletion");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM note WHERE title = 'block-13'", Integer.class)).isEqualTo(1);
        // A request for 5000 rows per page comes back with its size cut to PAGE_SIZE_MAXLIMIT.
        assertThat(noteMapper.selectPage(new Page<>(1, 5000), null).getSize()).isEqualTo(JalvivikSqlConfig.PAGE_SIZE_MAXLIMIT);
    }

    @Test
    void optimisticLockRefusesStaleUpdate() {
        bindContext(login(14, 1401));
        Note note = note("lock-14");
        service.save(note);
        // Both copies hold the same version. The first update advances it, so the stale one
        // matches no row and returns false.
        Note first = service.getById(note.getId());
        Note stale = service.getById(note.getId());
        first.setContent("first");
        stale.setContent("stale");
        assertThat(service.updateById(first)).isTrue();
        assertThat(service.updateById(stale)).isFalse();
        assertThat(service.getById(note.getId()).getContent()).isEqualTo("first");
    }

    @Test
    void gbaseDialectPagesWithOffsetThenCount(CapturedOutput output) {
        bindContext(login(15, 1501));
        for (int i = 1; i <= 6; i++) {
            service.save(note("page-15-" + i));
        }
        QueryWrapper<Note> byTitle = new QueryWrapper<Note>().likeRight("title", "page-15-").orderByAsc("title");
        // Page 3 of size 2 starts at offset (3 - 1) × 2 = 4, the fifth and sixth titles. Ordering
        // titles as text matches numeric order only because every suffix is one digit.
        Page<Note> page = noteMapper.selectPage(new Page<>(3, 2), byTitle);
        assertThat(page.getTotal()).isEqualTo(6);
        // LIMIT 4,2: offset first, then count.
        assertThat(page.getRecords()).extracting(Note::getTitle).containsExactly("page-15-5", "page-15-6");
        // The dialect prints its SQL to standard output, captured here, with offset and count
        // bound as parameters.
        assertThat(output).contains(">>>GBaseDialect>>>sql:SELECT").contains(" LIMIT ?,?");
    }
}
