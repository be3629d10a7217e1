/*
 * Builds a nested tree from a flat list, pairing each item with the items whose pid equals its id.
 */
package com.jalvivik.mscore.util;

import com.jalvivik.mscore.base.dto.TreeDTO;
import com.jalvivik.mscore.base.entity.TreeAware;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 生成树形结构的工具
 */
public class TreeUtil<T extends TreeAware> {

    /**
     * Each level rescans the whole list, and the parent links must form no cycle, or the recursion
     * does not end.
     */
    public List<TreeDTO<T>> getTree(List<T> all, Long pid) {
        List<TreeDTO<T>> trees = new ArrayList<>(0);
        for (T org : all) {
            if (Objects.equals(pid, org.getPid())) {
                TreeDTO<T> node = new TreeDTO<>();
                node.setNode(org);
                node.setChildren(getTree(all, org.getId()));
                trees.add(node);
            }
        }
        return trees;
    }

}
