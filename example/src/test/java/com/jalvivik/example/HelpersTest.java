/*
 * Unit tests of mscore helpers that run without the Spring context. They cover picking which init
 * records still need copying, building a tree from a flat parent-linked list, classifying file
 * names by suffix, looking up DataStatus, and building Redis keys. Source and Org are minimal
 * fixtures that set only the fields these helpers read.
 */
package com.jalvivik.example;

import com.jalvivik.mscore.base.dto.TreeDTO;
import com.jalvivik.mscore.base.entity.InitBaseEntity;
import com.jalvivik.mscore.base.entity.TreeAware;
import com.jalvivik.mscore.base.enums.DataStatus;
import com.jalvivik.mscore.base.service.impl.InitDataService;
import com.jalvivik.mscore.exception.BizException;
import com.jalvivik.mscore.util.AttachmentUtil;
import com.jalvivik.mscore.util.RedisKey;
import com.jalvivik.mscore.util.TreeUtil;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * Init data, trees, attachment classification, DataStatus and RedisKey: helpers that need no
 * running service.
 */
class HelpersTest {

    /**
     * Fixture whose initId points at the record it was copied from; null marks an original.
     */
    static class Source extends InitBaseEntity {
        Source(long id, Long initId) {
            setId(id);
            setInitId(initId);
        }
    }

    static class Org implements TreeAware {
        private final Long id;
        private final Long pid;

        Org(Long id, Long pid) {
            this.id = id;
            this.pid = pid;
        }

        @Override
        public Long getPid() {
            return pid;
        }

        @Override
        public Long getId() {
            return id;
        }
    }

    @Test
    void initDataKeepsOnlySourcesNotYetCopied() {
        InitDataService<Source> service = new InitDataService<>();
        List<Source> inits = Arrays.asList(new Source(1, null), new Source(2, null), new Source(3, null));
        List<Source> olds = Collections.singletonList(new Source(90, 2L));
        // Source 2 already has a copy (id 90 with initId 2), so only 1 and 3 come back, in input
        // order. An empty source list yields nothing, whatever copies already exist.
        assertThat(service.compareAndGetNews(inits, olds, 5L)).extracting(Source::getId).containsExactly(1L, 3L);
        assertThat(service.compareAndGetNews(Collections.emptyList(), olds, 5L)).isEmpty();
        Source copy = new Source(91, 1L);
        // The third argument of setCreateInfo is expected to become the org account id.
        copy.setCreateInfo(7L, LocalDateTime.now(), 5L, "user7");
        assertThat(copy.getOrgAccountId()).isEqualTo(5L);
    }

    @Test
    void treeBuiltFromFlatList() {
        // The pids form 1 with children 2 and 4, 3 under 2, and 5 on its own. getTree with a null
        // root pid is expected to return the roots 1 and 5 in list order, with the children also
        // kept in list order.
        List<Org> all = Arrays.asList(new Org(1L, null), new Org(2L, 1L), new Org(3L, 2L), new Org(4L, 1L), new Org(5L, null));
        List<TreeDTO<Org>> roots = new TreeUtil<Org>().getTree(all, null);
        assertThat(roots).extracting(t -> t.getNode().getId()).containsExactly(1L, 5L);
        assertThat(roots.get(0).getChildren()).extracting(t -> t.getNode().getId()).containsExactly(2L, 4L);
        assertThat(roots.get(0).getChildren().get(0).getChildren().get(0).getNode().getId()).isEqualTo(3L);
        assertThat(roots.get(1).getChildren()).isEmpty();
    }

    @Test
    void filesClassifiedBySuffix() {
        // Suffix matching ignores case and the directory part of the name. A name with no suffix
        // counts as no document.
        assertThat(AttachmentUtil.isImage("a/b.JPG")).isTrue();
        assertThat(AttachmentUtil.isAudio("b.mp3")).isTrue();
        assertThat(AttachmentUtil.isVideo("c.mkv")).isTrue();
        assertThat(AttachmentUtil.isDocument("d.pdf")).isTrue();
        assertThat(AttachmentUtil.isImage("d.pdf")).isFalse();
        assertThat(AttachmentUtil.isDocument("README")).isFalse();
    }

    @Test
    void dataStatusAndRedisKeys() {
        assertThat(DataStatus.valueOfCode(20)).isEqualTo(DataStatus.ENABLE);
        assertThat(DataStatus.valueOfName("禁用")).isEqualTo(DataStatus.DISABLE);
        // Unknown codes and names, null included, throw BizException instead of returning null.
        assertThatThrownBy(() -> DataStatus.valueOfCode(99)).isInstanceOf(BizException.class).hasMessage("不可识别的状态代码");
        assertThatThrownBy(() -> DataStatus.valueOfName(null)).isInstanceOf(BizException.class).hasMessage("不可识别的状态名称");
        // Keys join their parts with colons under the com:jalvivik prefix. An empty parts array
        // throws.
        assertThat(RedisKey.getKey("user")).isEqualTo("com:jalvivik:user");
        assertThat(RedisKey.getKey(new String[]{"login", "1"})).isEqualTo("com:jalvivik:login:1");
        assertThatThrownBy(() -> RedisKey.getKey(new String[0])).isInstanceOf(BizException.class);
    }
}
