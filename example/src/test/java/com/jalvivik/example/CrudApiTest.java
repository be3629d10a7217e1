/*
 * Drives the note endpoints over HTTP with a login token and checks the replies, and where needed
 * the database rows read through JdbcTemplate. Each test logs in as its own account, so the
 * stamped creator and updater fields can be told apart. The tests cover create, update,
 * createOrUpdate, batch, get and delete on /note, rollback of a failing batch, the /query
 * controller and handler-mapping order, and the reply envelope, including bare replies to remote
 * calls and wrapped replies for unknown paths.
 */
package com.jalvivik.example;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.jalvivik.mscore.base.service.JalvivikRequestMappingHandlerMapping;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.web.servlet.DispatcherServlet;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The CRUD and read-only APIs as a client calls them, the envelope and the JSON conventions.
 */
class CrudApiTest extends ExampleTestSupport {

    @Autowired
    private JdbcTemplate jdbc;

    @Autowired
    private DispatcherServlet dispatcherServlet;

    /**
     * Builds the JSON body as a map, so a null id lets the server assign one and a string id is
     * sent as given.
     */
    static Map<String, Object> note(Object id, String title) {
        Map<String, Object> note = new HashMap<>();
        note.put("id", id);
        note.put("title", title);
        return note;
    }

    @Test
    void crudApiStampsCallerAndDeletesLogically() {
        String token = login(1, 101);
        JSONObject created = post("/note/create", token, note(null, "crud-1")).getJSONObject("data");
        String id = created.getString("id");
        // createBy is compared as a string because long values come back as JSON strings.
        assertThat(created.getString("createBy")).isEqualTo("101");
        assertThat(created.getString("createByName")).isEqualTo("user101");

        JSONObject updated = post("/note/update", token, note(id, "crud-1b")).getJSONObject("data");
        assertThat(updated.getString("title")).isEqualTo("crud-1b");
        assertThat(updated.getString("updateBy")).isEqualTo("101");
        // An update without an id is answered in the envelope with bizCode -1 and a message, not
        // with an HTTP error.
        JSONObject noId = post("/note/update", token, note(null, "x"));
        assertThat(noId.getIntValue("bizCode")).isEqualTo(-1);
        assertThat(noId.getString("msg")).isEqualTo("更新对象的id值不能为空");

        String id2 = post("/note/createOrUpdate", token, note(null, "crud-2")).getJSONObject("data").getString("id");
        // Ids increase over time, so a note created later gets a larger id.
        assertThat(Long.parseLong(id2)).isGreaterThan(Long.parseLong(id));
        assertThat(post("/note/createOrUpdate", token, note(id2, "crud-2b")).getJSONObject("data").getString("title")).isEqualTo("crud-2b");
        // One batch mixes a new note with an update of id2; the get that follows sees crud-2c,
        // which shows the update was applied.
        JSONArray batch = post("/note/createOrUpdateBatch", token, Arrays.asList(note(null, "crud-3"), note(id2, "crud-2c"))).getJSONArray("data");
        assertThat(batch.getJSONObject(0).getString("id")).isNotNull();
        assertThat(post("/note/get?id=" + id2, token, null).getJSONObject("data").getString("title")).isEqualTo("crud-2c");
        assertThat(post("/note/getByIds", token, Arrays.asList(id, id2)).getJSONArray("data")).hasSize(2);

        assertThat(post("/note/delete?id=" + id, token, null).getBoolean("data")).isTrue();
        // Reads the row directly because the API hides deleted rows; it shows the flag is set
        // instead of the row being removed, and that the delete stamped update_by. Column keys
        // come back in upper case.
        Map<String, Object> row = jdbc.queryForMap("SELECT delete_flag, update_by FROM note WHERE id_ = ?", Long.parseLong(id));
        assertThat(row.get("DELETE_FLAG")).isEqualTo(true);
        assertThat(row.get("UPDATE_BY")).isEqualTo(101L);
        assertThat(post("/note/get?id=" + id, token, null).get("data")).isNull();
        // Deleting again fails because a logically deleted row counts as gone.
        assertThat(post("/note/delete?id=" + id, token, null).getString("msg")).isEqualTo("数据不存在或者已经删除！");
        // With id already deleted the pair is refused; the next call still deletes id2 alone, so
        // the refused batch did not delete it.
        assertThat(post("/note/deleteByIds", token, Arrays.asList(id, id2)).getString("msg")).isEqualTo("部分数据不存在或者已经删除！");
        assertThat(post("/note/deleteByIds", token, Arrays.asList(id2)).getBoolean("data")).isTrue();
    }

    @Test
    void batchRolledBackWhenOneEntityFails() {
        String token = login(1, 102);
        // The second title is 123 characters long and makes the batch fail, so the valid first
        // note must disappear too.
        JSONObject answer = post("/note/createOrUpdateBatch", token, Arrays.asList(note(null, "tx-good"), note(null, "tx-" + "x".repeat(120))));
        assertThat(answer.getBoolean("success")).isFalse();
        // Counting by title in the database shows the good note was never kept, not merely hidden
        // by the API.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM note WHERE title = 'tx-good'", Integer.class)).isZero();
    }

    @Test
    void readOnlyApiAndRouting() {
        String token = login(1, 103);
        String id = post("/note/create", token, note(null, "simple-1")).getJSONObject("data").getString("id");
        assertThat(post("/query/get?id=" + id, token, null).getJSONObject("data").getString("title")).isEqualTo("simple-1");
        assertThat(post("/query/getByIds", token, Arrays.asList(id)).getJSONArray("data")).hasSize(1);
        // An id that matches no note gives an empty list, not an error.
        assertThat(post("/query/getByIds", token, Arrays.asList(1L)).getJSONArray("data")).isEmpty();
        // The custom handler mapping must come first, because DispatcherServlet asks its mappings
        // in order.
        assertThat(dispatcherServlet.getHandlerMappings().get(0)).isInstanceOf(JalvivikRequestMappingHandlerMapping.class);
    }

    @Test
    void envelopeAndJsonConventions() {
        String token = login(1, 104);
        Map<String, Object> withUnknown = note(null, "json-1");
        // An unknown property is ignored rather than failing the create.
        withUnknown.put("notAField", 1);
        JSONObject answer = post("/note/create", token, withUnknown);
        assertThat(answer.getBoolean("success")).isTrue();
        assertThat(answer.getIntValue("bizCode")).isZero();
        assertThat(answer.getString("msg")).isEqualTo("成功");
        // Ids arrive as JSON strings, not numbers.
        assertThat(answer.getJSONObject("data").get("id")).isInstanceOf(String.class);
        String id = answer.getJSONObject("data").getString("id");

        HttpHeaders headers = new HttpHeaders();
        headers.set("jalvivik-token", token);
        // With the Feign remote-call header the reply is the bare Note instead of the envelope, so
        // title sits at the top level.
        headers.set("jalvivik-feign-remote-call", "yes");
        ResponseEntity<String> remote = rest.exchange("/note/get?id=" + id, HttpMethod.POST, new HttpEntity<>(headers), String.class);
        assertThat(JSONObject.parseObject(remote.getBody()).getString("title")).isEqualTo("json-1");

        headers.remove("jalvivik-feign-remote-call");
        // Without that header an unknown path is wrapped as well: HTTP 200, bizCode -1, and the
        // 404 text in data.
        ResponseEntity<String> error = rest.exchange("/no/such/path", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(error.getStatusCodeValue()).isEqualTo(200);
        JSONObject raw = JSONObject.parseObject(error.getBody());
        assertThat(raw.getIntValue("bizCode")).isEqualTo(-1);
        assertThat(raw.getString("data")).isEqualTo("[404]No message available");
    }
}
